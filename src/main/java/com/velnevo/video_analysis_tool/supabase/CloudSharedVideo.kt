package com.velnevo.video_analysis_tool.supabase

/** A row of the cloud `shared_videos` table; videoId is the cloud video id. */
data class CloudSharedVideo(
    val id: Int? = null,
    val videoId: Int,
    val sharedByUserId: String,
    val sharedWithUserId: String?,
    val sharedWithGroupId: String? = null,
) {
    /** The row without its id, which the server assigns. */
    fun toMap(): Map<String, Any?> = mapOf(
        "video_id" to videoId,
        "shared_by_user_id" to sharedByUserId,
        "shared_with_user_id" to sharedWithUserId,
        "shared_with_group_id" to sharedWithGroupId,
    )

    companion object {
        fun fromMap(map: Map<String, Any>): CloudSharedVideo = CloudSharedVideo(
            id = (map["id"] as? Number)?.toInt(),
            videoId = (map["video_id"] as? Number)?.toInt() ?: 0,
            sharedByUserId = map["shared_by_user_id"] as? String ?: "",
            sharedWithUserId = map["shared_with_user_id"] as? String,
            sharedWithGroupId = map["shared_with_group_id"] as? String,
        )
    }
}
