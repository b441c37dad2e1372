/*
 * Finds a team's chat conversation by first checking the provider's cached team conversations,
 * then asking the provider to get or create one, giving null on failure.
 */
package com.velnevo.video_analysis_tool.ui.notifications

import com.velnevo.video_analysis_tool.supabase.ChatConversation
import com.velnevo.video_analysis_tool.supabase.TeamConversationProvider

class TeamConversationResolver(private val provider: TeamConversationProvider) {
    suspend fun resolve(teamId: String?): ChatConversation? {
        // Null, empty or blank ids return null before any provider call; "  T1 " becomes "T1".
        val normalizedTeamId = teamId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        provider.cachedConversations()
            .firstOrNull { conversation ->
                conversation.isTeam && conversation.teamId.equals(normalizedTeamId, ignoreCase = true)
            }
            ?.let { return it }

        return try {
            provider.getOrCreateTeamConversation(normalizedTeamId)
        } catch (e: Exception) {
            null
        }
    }
}
