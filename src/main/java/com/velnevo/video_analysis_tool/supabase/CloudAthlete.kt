/*
 * Converts between a cloud athletes row, held as a map of column names, and the local Athlete.
 * fromMap reads a fetched row and falls back to empty text, null or false for missing or mistyped
 * values. fromAthlete builds the row to upload, and toMap writes it out under snake_case keys.
 */
package com.velnevo.video_analysis_tool.supabase

import com.velnevo.video_analysis_tool.database.Athlete
import java.text.SimpleDateFormat
import java.util.Locale

/** A row of the cloud `athletes` table. userId is the owning coach, linkedUserId the athlete's account. */
data class CloudAthlete(
    val id: String?,
    val name: String,
    val sport: String,
    val team: String,
    var lastUpdated: String,
    val linkCode: String?,
    val linkedUserId: String?,
    val profilePicture: String?,
    var deleted: Boolean = false,
    val userId: String? = null,
) {
    /** The row; a null id is left out so the server assigns one. */
    fun toMap(): Map<String, Any?> = buildMap {
        // Leaving id out, rather than sending null, lets the server assign it.
        id?.let { put("id", it) }
        put("name", name)
        put("sport", sport)
        put("team", team)
        put("last_updated", lastUpdated)
        // Null values stay in the map as explicit nulls, unlike id.
        put("link_code", linkCode)
        put("linked_user_id", linkedUserId)
        put("profile_picture", profilePicture)
        put("deleted", deleted)
        put("user_id", userId)
    }

    companion object {
        /**
         * id goes through toString, so an id of another type still becomes text. The other text
         * columns must be Strings or fall back to empty text or null.
         */
        fun fromMap(map: Map<String, Any>): CloudAthlete = CloudAthlete(
            id = map["id"]?.toString(),
            name = map["name"] as? String ?: "",
            sport = map["sport"] as? String ?: "",
            team = map["team"] as? String ?: "",
            lastUpdated = map["last_updated"] as? String ?: "",
            linkCode = map["link_code"] as? String,
            linkedUserId = map["linked_user_id"] as? String,
            profilePicture = map["profile_picture"] as? String,
            deleted = map["deleted"] as? Boolean ?: false,
            userId = map["user_id"] as? String,
        )

        /**
         * lastUpdated is written with milliseconds and the offset of the default time zone, such
         * as +02:00, or Z at UTC. Empty linkCode and userId become null, the athlete's userId
         * becomes linkedUserId, the owning userId comes from the argument, and deleted stays
         * false.
         */
        fun fromAthlete(athlete: Athlete, userId: String): CloudAthlete = CloudAthlete(
            id = athlete.cloudUuid,
            name = athlete.name,
            sport = athlete.sport,
            team = athlete.team,
            lastUpdated = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(athlete.lastUpdated),
            linkCode = athlete.linkCode.ifEmpty { null },
            linkedUserId = athlete.userId.ifEmpty { null },
            profilePicture = athlete.profilePicture,
            userId = userId,
        )
    }
}
