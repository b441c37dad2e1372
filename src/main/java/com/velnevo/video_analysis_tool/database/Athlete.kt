package com.velnevo.video_analysis_tool.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.velnevo.video_analysis_tool.supabase.CloudAthlete
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A coach's athlete. userId is the linked user's id (empty while unlinked), cloudUuid the row id in
 * the cloud athletes table (null until uploaded), linkCode the pending account link request id.
 */
@Entity
data class Athlete(
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    var name: String,
    var sport: String,
    var team: String,
    var userId: String,
    var profilePicture: String,
    var cloudUuid: String? = null,
    var linkCode: String = "",
    var lastUpdated: Date,
) {
    companion object {
        private val DATE_PATTERNS = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
        )

        fun fromCloudAthlete(cloudAthlete: CloudAthlete): Athlete = Athlete(
            name = cloudAthlete.name,
            sport = cloudAthlete.sport,
            team = cloudAthlete.team,
            userId = cloudAthlete.linkedUserId ?: "",
            profilePicture = cloudAthlete.profilePicture ?: "",
            cloudUuid = cloudAthlete.id,
            linkCode = cloudAthlete.linkCode ?: "",
            lastUpdated = stringToDate(cloudAthlete.lastUpdated),
        )

        /** Parses the cloud's timestamp forms; text that fits none gives the current time. */
        fun stringToDate(dateString: String): Date {
            val normalized = dateString.replace(Regex("""\.(\d+)""")) { "." + it.groupValues[1].padEnd(3, '0').take(3) }
            for (pattern in DATE_PATTERNS) {
                try {
                    SimpleDateFormat(pattern, Locale.US).parse(normalized)?.let { return it }
                } catch (_: Exception) {
                }
            }
            return Date()
        }
    }
}
