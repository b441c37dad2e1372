package com.velnevo.video_analysis_tool.supabase

/**
 * Data-access surface for the deep-link team-invite calls.
 */
interface TeamInviteService {
    /**
     * Looks up the invite for the given token and returns its preview.
     */
    suspend fun lookupTeamInvite(token: String): TeamInvitePreview

    /**
     * Accepts the invite for the given token and returns the
     * decoded [TeamInviteAcceptResult].
     */
    suspend fun acceptTeamInvite(token: String): TeamInviteAcceptResult
}
