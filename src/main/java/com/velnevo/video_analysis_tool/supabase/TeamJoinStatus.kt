/*
 * Decodes team join status text leniently: input is trimmed and matched case-insensitively, and
 * null or unknown values become NONE.
 */
package com.velnevo.video_analysis_tool.supabase

enum class TeamJoinStatus(val wire: String) {
    OWNER("OWNER"),
    MEMBER("MEMBER"),
    PENDING("PENDING"),
    NONE("NONE"),
    ;

    companion object {
        fun fromWire(value: String?): TeamJoinStatus =
            entries.firstOrNull { it.wire.equals(value?.trim(), ignoreCase = true) } ?: NONE
    }
}
