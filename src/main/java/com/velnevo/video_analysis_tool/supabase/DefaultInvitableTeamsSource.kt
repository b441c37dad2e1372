package com.velnevo.video_analysis_tool.supabase

// Pipes the repositories into `InvitableTeamsLoader`. The online path asks the
// messaging repository; the cached fallback filters the cached teams down to
// the invitable ones.
class DefaultInvitableTeamsSource(
    private val messaging: MessagingRepository = MessagingRepository(),
    private val teams: TeamRepository = TeamRepository()
) : InvitableTeamsSource {
    override suspend fun fetchInvitableTeams(conversationId: String): List<Team> =
        messaging.fetchInvitableTeams(conversationId)

    /**
     * Takes no conversationId, so every conversation gets the same cached list.
     */
    override suspend fun cachedManagedTeams(): List<Team> = teams.cachedTeams().invitableTeams()
}
