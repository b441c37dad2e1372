/*
 * Holds one video's metadata as an ObjectBox entity: local video and thumbnail paths, resolution
 * and frame rate, an athlete id, optional cloud identifiers and a deleted flag that starts false.
 */
package com.velnevo.video_analysis_tool.objectbox

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import java.util.Date

/**
 * An id of 0 lets ObjectBox assign a new id on the first put.
 */
@Entity
data class VideoObjectBox(
    @Id var id: Long = 0, // Primary Key
    var title: String = "",
    var videoPath: String,
    var thumbnailPath: String,
    var created: Date,
    var resolution: String,
    var frameRate: Long,
    var tags: List<String>,
    var athleteId: Long,
    var cloudId: Long?, // Cloud ID, nullable
    var cloudAthleteIds: List<String>, // List of cloud athlete IDs
    var updatedAt: Date,
    var lastViewed: Date,
    var fileSize: Long,
    var deleted: Boolean = false,
)
