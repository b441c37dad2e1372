/*
 * Loads invitable teams for a conversation by trying the source's online fetch first; any other
 * Exception switches to the source's cached teams, and isFromCache records which path produced the
 * result.
 */
package com.velnevo.video_analysis_tool.supabase

import java.util.concurrent.CancellationException

class InvitableTeamsLoader(private val source: InvitableTeamsSource) {
    suspend fun load(conversationId: String): InvitableTeamsResult =
        try {
            InvitableTeamsResult(source.fetchInvitableTeams(conversationId), isFromCache = false)
        } catch (error: CancellationException) {
            // Cancellation must propagate instead of falling back to the cache.
            throw error
        } catch (e: Exception) {
            // A failure from the cached lookup is not caught here and reaches the caller.
            InvitableTeamsResult(source.cachedManagedTeams(), isFromCache = true)
        }
}
