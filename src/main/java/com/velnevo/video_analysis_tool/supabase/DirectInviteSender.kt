/*
 * Adds to TeamInviteMessageSender one suspending call that maps another user's id to a
 * ChatConversation.
 */
package com.velnevo.video_analysis_tool.supabase

interface DirectInviteSender : TeamInviteMessageSender {
    suspend fun getOrCreateDirectConversation(otherUserId: String): ChatConversation
}
