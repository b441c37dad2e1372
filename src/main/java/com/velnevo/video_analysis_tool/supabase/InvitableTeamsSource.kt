/*
 * Supplies the loader's two lookups: an online fetch per conversation and a cached fallback.
 */
package com.velnevo.video_analysis_tool.supabase

interface InvitableTeamsSource {
    suspend fun fetchInvitableTeams(conversationId: String): List<Team>
    suspend fun cachedManagedTeams(): List<Team>
}
