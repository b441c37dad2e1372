/*
 * Joins optional profile parts into one subtitle line for display.
 */
package com.velnevo.video_analysis_tool.supabase

/**
 * Parts are trimmed and blanks dropped, so ("Coach", " Soccer ", null) gives "Coach · Soccer".
 */
internal fun profileSubtitle(type: String?, sport: String?, organization: String?): String =
    listOfNotNull(type, sport, organization)
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .joinToString(" \u00B7 ")
