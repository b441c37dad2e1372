package com.velnevo.video_analysis_tool.supabase

/**
 * Sends a team invite message into a conversation.
 */
interface TeamInviteMessageSender {
    /**
     * Posts an invite for teamId into the conversation and returns the sent message.
     */
    suspend fun sendTeamInviteMessage(conversationId: String, teamId: String): ChatMessageData
}
