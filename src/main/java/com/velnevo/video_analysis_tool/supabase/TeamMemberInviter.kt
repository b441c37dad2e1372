package com.velnevo.video_analysis_tool.supabase

/**
 * Sends one team invitation to a user: it opens (or reuses) the direct conversation
 * with that user and posts the invite message for [teamId] into it.
 */
class TeamMemberInviter(private val sender: DirectInviteSender) {

    sealed interface Result {
        /** The invitation message was delivered into [conversationId]. */
        data class Sent(val conversationId: String) : Result
        /** No usable user id was given, so nothing was sent. */
        object NotLinked : Result
        data class Failed(val error: Throwable) : Result
    }

    suspend fun invite(userId: String?, teamId: String): Result {
        // Null or blank ids return NotLinked before any conversation is opened.
        val target = userId?.takeIf { it.isNotBlank() } ?: return Result.NotLinked
        return try {
            val conversation = sender.getOrCreateDirectConversation(target)
            sender.sendTeamInviteMessage(conversation.id, teamId)
            Result.Sent(conversation.id)
        } catch (e: Exception) {
            Result.Failed(e)
        }
    }
}
