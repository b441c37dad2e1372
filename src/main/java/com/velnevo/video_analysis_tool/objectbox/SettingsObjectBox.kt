/*
 * Persists settings as an ObjectBox entity; no property except id has a default, so every other
 * value must be supplied when constructing one.
 */
package com.velnevo.video_analysis_tool.objectbox

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
data class SettingsObjectBox (
    @Id var id: Long = 0,
    var camera: String,
    var resolution: String,
    var videoPlaybackSpeed: Double,
    var rememberDrawingTools: Boolean,
    var mainDrawingTool: String,
    var dbDrawingTools: String,
    var cloudCacheLength: Long
)
