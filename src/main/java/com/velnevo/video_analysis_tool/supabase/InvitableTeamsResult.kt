/*
 * Pairs the loaded teams with whether they came from the cached fallback.
 */
package com.velnevo.video_analysis_tool.supabase

data class InvitableTeamsResult(
    val teams: List<Team>,
    val isFromCache: Boolean
)
