package com.velnevo.video_analysis_tool.supabase

import kotlin.random.Random

/**
 * Pure helpers for team join-code formatting.
 *
 * Format rules:
 *  - 4–24 chars
 *  - `[A-Z0-9][A-Z0-9-]{2,22}[A-Z0-9]`  — uppercase letters, digits, hyphens
 *  - does **not** start or end with a hyphen
 */
object TeamJoinCode {

    private val FORMAT = Regex("^[A-Z0-9][A-Z0-9-]{2,22}[A-Z0-9]$")

    /**
     * Input is trimmed and uppercased before matching, so lowercase input passes.
     */
    fun isValidFormat(code: String): Boolean = FORMAT.matches(code.trim().uppercase())

    /**
     * Build a default join-code suggestion from the team identity. The four
     * trailing digits can be passed in; by default they are random.
     */
    fun suggest(
        sport: String?,
        organization: String?,
        name: String?,
        digits: Int = Random.nextInt(0, 10000),
    ): String {
        val base = sport?.trim()?.takeIf { it.isNotEmpty() }
            ?: name?.trim()?.takeIf { it.isNotEmpty() }
            ?: ""
        // Splits on single spaces and takes each word's first char before filtering. "Varsity
        // Soccer" gives "VS"; a word starting with punctuation contributes nothing.
        val initials = base.split(" ").mapNotNull { it.firstOrNull()?.toString() }.joinToString("").uppercase()
            .filter { it.isLetterOrDigit() }
            .ifEmpty { "TEAM" }
            .take(6)
        val org = organization.orEmpty().uppercase().filter { it.isLetterOrDigit() }.take(8)
        val digitStr = digits.coerceIn(0, 9999).toString().padStart(4, '0')
        // Sport "Varsity Soccer", org "North High", digits 42 gives "VS-NORTHHIG-0042".
        return if (org.isEmpty()) "$initials-$digitStr" else "$initials-$org-$digitStr"
    }
}
