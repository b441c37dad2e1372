package com.velnevo.video_analysis_tool.objectbox

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

/**
 * One row per share. Id 0 makes ObjectBox assign a new id on put. Either sharedWith field may be
 * null.
 */
@Entity
data class SharedVideoObjectBox(
    @Id var id: Long = 0, // Primary Key

    var cloudId: Long, // Cloud ID of the share
    var videoId: Long, // ID of the shared video

    // Sharing relationships
    var sharedByUserId: String, // Foreign Key to User
    var sharedWithUserId: String?, // Foreign Key to User (if associated with a user)
    var sharedWithGroupId: String? // Foreign Key to Group (if associated with a group)
)
