/*
 * Stores a single tag string as an ObjectBox entity.
 */
package com.velnevo.video_analysis_tool.objectbox

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
data class TagObjectBox (
    @Id var id: Long = 0,
    var tag: String
)
