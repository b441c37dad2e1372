/*
 * Converts between loosely typed timestamp values and java.util.Date, parsing ISO-8601 text
 * leniently and formatting as UTC with milliseconds.
 */
package com.velnevo.video_analysis_tool.supabase

object MessagingDates {
    fun parse(value: Any?): java.util.Date? {
        // Any value is turned into text, and null or empty text returns null before any parsing.
        val raw = value?.toString()?.takeIf { it.isNotEmpty() } ?: return null
        return try {
            java.util.Date.from(java.time.OffsetDateTime.parse(raw).toInstant())
        } catch (_: Exception) {
            // Used only when the offset-aware parse throws; if this also fails, the result is
            // null.
            try {
                java.util.Date.from(java.time.Instant.parse(raw))
            } catch (_: Exception) {
                null
            }
        }
    }

    fun format(date: java.util.Date): String {
        val formatter = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
        formatter.timeZone = java.util.TimeZone.getTimeZone("UTC")
        return formatter.format(date)
    }
}
