/*
 * Holds one user record and converts it to and from a string-keyed map with snake_case keys.
 * fromCachedJson parses a JSON string with Gson into such a map and passes it to fromJson, which
 * reads each key with a fallback default, while toMap writes the same keys back. The update time
 * is stored as epoch milliseconds and parsed through stringToDate, which tries DATE_PATTERNS in
 * order.
 */
package com.velnevo.video_analysis_tool.supabase

import android.icu.text.SimpleDateFormat
import com.google.gson.Gson
import java.util.Date
import java.util.Locale
import kotlinx.serialization.Serializable

@Serializable
data class VisualEyesUser(
    var userID: String,
    var email: String,
    var displayName: String,
    var accountType: String,
    var profilePicture: String = "",
    var organization: String = "",
    var pushTokens: List<String> = listOf(),
    private var _updatedAt: Long,
    var linkedAccounts: List<String> = listOf(),
    var accountLevel: String = "free",
    var sport: String = "",
    var connectionCode: String = ""
) {
    // Computed properties
    var updatedAt: Any
        get() = _updatedAt
        set(value) {
            // Reading always returns the stored Long. Writing accepts a String, which is parsed by
            // stringToDate, or a Date, and any other type throws.
            _updatedAt = when (value) {
                is String -> stringToDate(value).time
                is Date -> value.time
                else -> throw IllegalArgumentException("Unsupported type for updatedAt")
            }
        }

    fun toMap(): Map<String, Any> {
        // The output always uses the first pattern, with milliseconds and a zone offset, whatever
        // format the value was originally read from.
        val dateFormatter = SimpleDateFormat(DATE_PATTERNS[0], Locale.US)
        
        val dateString = when (val timestamp = updatedAt) {
            is Long -> dateFormatter.format(Date(timestamp))
            is String -> timestamp
            else -> throw IllegalArgumentException("Unsupported type for updatedAt")
        }

        return mapOf(
            "user_id" to this.userID,
            "email" to this.email,
            "name" to this.displayName,
            "type" to this.accountType,
            "profile_picture" to this.profilePicture,
            "organization" to this.organization,
            "push_tokens" to this.pushTokens,
            "updated_at" to dateString,
            "linked_accounts" to this.linkedAccounts,
            "account_level" to this.accountLevel,
            "sport" to this.sport,
            "code" to this.connectionCode
        )
    }

    companion object {
        private val DATE_PATTERNS = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSSSS",
            "yyyy-MM-dd'T'HH:mm:ssXXX"
        )

        // Factory method to create an instance from a JSON map
        fun fromJson(userJson: Map<String, Any?>): VisualEyesUser {
            // A missing or non-string updated_at becomes the current time rather than an error,
            // and so does a string that stringToDate cannot parse.
            val updatedAtString = userJson["updated_at"] as? String
            val date = updatedAtString?.let { stringToDate(it) } ?: Date()

            // Absent or wrongly typed keys fall back to empty values, except accountLevel, which
            // falls back to "free".
            return VisualEyesUser(
                userID = userJson["user_id"] as? String ?: "",
                email = userJson["email"] as? String ?: "",
                displayName = userJson["name"] as? String ?: "",
                accountType = userJson["type"] as? String ?: "",
                profilePicture = userJson["profile_picture"] as? String ?: "",
                organization = userJson["organization"] as? String ?: "",
                pushTokens = (userJson["push_tokens"] as? List<String>) ?: listOf(),
                _updatedAt = date.time,
                linkedAccounts = (userJson["linked_accounts"] as? List<String>) ?: listOf(),
                accountLevel = userJson["account_level"] as? String ?: "free",
                sport = userJson["sport"] as? String ?: "",
                connectionCode = userJson["code"] as? String ?: ""
            )
        }

        // Parse cached user from JSON string
        fun fromCachedJson(userString: String?): VisualEyesUser? {
            // Null, empty or whitespace-only input returns null before Gson is called.
            if (userString.isNullOrBlank()) return null
            return try {
                val gson = Gson()
                // The TypeToken keeps the generic Map type at runtime, so Gson builds a plain map
                // for fromJson instead of a typed object.
                val userMapType = object : com.google.gson.reflect.TypeToken<Map<String, Any?>>() {}.type
                val userJson: Map<String, Any?>? = gson.fromJson(userString, userMapType)
                userJson?.let {
                    val parsedUser = fromJson(it)
                    // A record without a user_id gets an empty userID from fromJson, and such a
                    // record counts as no cached user.
                    if (parsedUser.userID.isNotEmpty()) parsedUser else null
                }
            } catch (e: Exception) {
                // Malformed JSON, or any other failure during parsing, also yields null.
                null
            }
        }

        // Date conversion utility with multiple format support
        private fun stringToDate(dateString: String): Date {
            // Fraction digits beyond milliseconds are dropped, since the pattern reads them all as milliseconds.
            val normalized = dateString.replace(Regex("(\\.\\d{3})\\d+"), "$1")
            // Patterns are tried in list order and the first successful parse wins. For example,
            // ".123456" has already been cut to ".123" by the step above.
            DATE_PATTERNS.forEach { pattern ->
                try {
                    val formatter = SimpleDateFormat(pattern, Locale.US)
                    // A null parse result moves on to the next pattern instead of returning.
                    return formatter.parse(normalized) ?: return@forEach
                } catch (_: Exception) {
                    // Continue to next pattern if parsing fails
                }
            }
            return Date() // Default to current date if all parsing attempts fail
        }
    }
}
