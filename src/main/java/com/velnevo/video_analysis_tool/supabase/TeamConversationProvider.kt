package com.velnevo.video_analysis_tool.supabase

/**
 * Resolves the conversation backing a team and exposes the cached
 * conversation list.
 */
interface TeamConversationProvider {
    /**
     * Returns the team's conversation, creating one if none exists yet.
     */
    suspend fun getOrCreateTeamConversation(teamId: String): ChatConversation
    suspend fun cachedConversations(): List<ChatConversation>
}
