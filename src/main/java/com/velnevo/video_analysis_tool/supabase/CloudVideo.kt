/*
 * Converts a cloud videos row between its column map and the local Video. fromVideo builds the row
 * to send; toInsertMap gives the columns of a new row, and toMap adds id and uuid for an update.
 * fromMap reads a fetched row, falling back to empty text, zero, false or an empty list when a
 * column is missing or of another type.
 */
package com.velnevo.video_analysis_tool.supabase

import com.velnevo.video_analysis_tool.database.Video
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A row of the cloud `videos` table. id and uuid are given by the server on insert. Maps read with
 * Gson carry numbers as Double, so [fromMap] accepts any Number.
 */
data class CloudVideo(
    val id: Int? = null,
    val uuid: String? = null,
    val userId: String,
    var title: String,
    val videoPath: String,
    val createdAt: String,
    var updatedAt: String,
    var tags: List<String>? = null,
    var athleteId: Int? = null,
    var cloudAthleteIds: List<String> = listOf(),
    var fileSize: Long = 0,
    var deleted: Boolean = false,
    var videoUrl: String = "",
    var thumbnailUrl: String = "",
    val videoUploaded: Boolean = false,
    val metadataUploaded: Boolean = false,
    val thumbnailUploaded: Boolean = false,
) {
    /** Every column, for an update of an existing row. */
    fun toMap(): Map<String, Any?> = toInsertMap() + mapOf("id" to id, "uuid" to uuid)

    /** The columns a new row is created with; the server assigns id and uuid. */
    fun toInsertMap(): Map<String, Any?> = mapOf(
        "user_id" to userId,
        "title" to title,
        "video_path" to videoPath,
        "created_at" to createdAt,
        "updated_at" to updatedAt,
        "tags" to tags,
        "athlete_id" to athleteId,
        "cloud_athlete_ids" to cloudAthleteIds,
        "file_size" to fileSize,
        "deleted" to deleted,
        "video_url" to videoUrl,
        "thumbnail_url" to thumbnailUrl,
        "video_uploaded" to videoUploaded,
        "metadata_uploaded" to metadataUploaded,
        "thumbnail_uploaded" to thumbnailUploaded,
    )

    companion object {
        // Offset timestamps with milliseconds, ending in Z at UTC or in an offset such as +02:00.
        private const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"

        // Numbers are narrowed with toInt or toLong, so a Double 42.0 becomes 42, and list
        // elements that are not Strings are dropped. A missing tags column gives null tags, while
        // a missing cloud_athlete_ids column gives an empty list.
        fun fromMap(map: Map<String, Any?>): CloudVideo = CloudVideo(
            id = (map["id"] as? Number)?.toInt(),
            uuid = map["uuid"] as? String,
            userId = map["user_id"] as? String ?: "",
            title = map["title"] as? String ?: "",
            videoPath = map["video_path"] as? String ?: "",
            createdAt = map["created_at"] as? String ?: "",
            updatedAt = map["updated_at"] as? String ?: "",
            tags = (map["tags"] as? List<*>)?.mapNotNull { it as? String },
            athleteId = (map["athlete_id"] as? Number)?.toInt(),
            cloudAthleteIds = (map["cloud_athlete_ids"] as? List<*>)?.mapNotNull { it as? String } ?: listOf(),
            fileSize = (map["file_size"] as? Number)?.toLong() ?: 0,
            deleted = map["deleted"] as? Boolean ?: false,
            videoUrl = map["video_url"] as? String ?: "",
            thumbnailUrl = map["thumbnail_url"] as? String ?: "",
            videoUploaded = map["video_uploaded"] as? Boolean ?: false,
            metadataUploaded = map["metadata_uploaded"] as? Boolean ?: false,
            thumbnailUploaded = map["thumbnail_uploaded"] as? Boolean ?: false,
        )

        // id, uuid and videoUploaded come from the video. metadataUploaded and thumbnailUploaded
        // come only from the arguments and default to false.
        fun fromVideo(
            video: Video,
            userID: String,
            metadataUploaded: Boolean = false,
            thumbnailUploaded: Boolean = false,
        ): CloudVideo {
            // A new formatter is made on each call; both timestamps use the default time zone.
            val format = SimpleDateFormat(DATE_FORMAT, Locale.US)
            return CloudVideo(
                id = video.cloudId,
                uuid = video.cloudUuid,
                userId = userID,
                title = video.title,
                videoPath = video.videoPath,
                createdAt = format.format(video.created),
                updatedAt = format.format(video.updatedAt),
                tags = video.tags.toList(),
                athleteId = video.athleteId,
                cloudAthleteIds = video.cloudAthleteIds.toList(),
                fileSize = video.fileSize,
                deleted = video.deleted,
                videoUrl = video.videoUrl,
                thumbnailUrl = video.thumbnailUrl,
                videoUploaded = video.videoUploaded,
                metadataUploaded = metadataUploaded,
                thumbnailUploaded = thumbnailUploaded,
            )
        }
    }
}
