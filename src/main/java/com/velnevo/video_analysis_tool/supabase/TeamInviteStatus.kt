package com.velnevo.video_analysis_tool.supabase

/**
 * Team invite status as carried on the wire. `isJoinable`
 * is true ONLY for `VALID`.
 */
enum class TeamInviteStatus(val wire: String) {
    VALID("VALID"),
    EXPIRED("EXPIRED"),
    REVOKED("REVOKED"),
    ALREADY_MEMBER("ALREADY_MEMBER"),
    INVALID("INVALID");

    val isJoinable: Boolean get() = this == VALID

    companion object {
        fun fromWire(value: String?): TeamInviteStatus {
            // Input is trimmed and matched case-insensitively, so " valid " maps to VALID. Null or
            // unrecognised values map to INVALID.
            val v = value?.trim() ?: return INVALID
            return entries.firstOrNull { it.wire.equals(v, ignoreCase = true) }
                ?: INVALID
        }
    }
}
