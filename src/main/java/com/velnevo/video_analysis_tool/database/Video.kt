package com.velnevo.video_analysis_tool.database

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.util.Date

/**
 * A local video. Paths are relative to the app's root dir. An id of 0 lets the database assign one
 * on insert. athleteObj is filled in by the screens and is not stored.
 */
@Entity
data class Video(
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    var title: String = "",
    var videoPath: String,
    var thumbnailPath: String,
    var created: Date,
    var resolution: String,
    var frameRate: Int,
    var tags: MutableList<String> = mutableListOf(),
    var athleteId: Int,
    var cloudAthleteIds: MutableList<String> = mutableListOf(),
    var cloudId: Int? = null,
    var cloudUuid: String? = null,
    var updatedAt: Date,
    var lastViewed: Date,
    var fileSize: Long,
    var deleted: Boolean = false,
    var videoUrl: String = "",
    var thumbnailUrl: String = "",
    var shared: Boolean = false,
    var ownerUserId: String? = null,
    var videoUploaded: Boolean = false,
    var thumbnailUploaded: Boolean = false,
) {
    @Ignore
    var athleteObj: Athlete? = null
}
