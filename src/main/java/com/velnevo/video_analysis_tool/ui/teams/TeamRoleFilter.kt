/*
 * Role filter choices, each pairing a display label with a role; ALL's null role keeps everyone.
 */
package com.velnevo.video_analysis_tool.ui.teams

import com.velnevo.video_analysis_tool.supabase.TeamRole

enum class TeamRoleFilter(val label: String, val role: TeamRole?) {
    ALL("All", null),
    ADMINS("Admins", TeamRole.ADMIN),
    MANAGERS("Managers", TeamRole.MANAGER),
    MEMBERS("Members", TeamRole.MEMBER),
}
