package com.velnevo.video_analysis_tool.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One share of a video: cloudId is the shared_videos row id, videoId the cloud video id. */
@Entity
data class SharedVideo(
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    var cloudId: Int?,
    var videoId: Int,
    var sharedByUserId: String,
    var sharedWithUserId: String?,
    var sharedWithGroupId: String? = null,
)
