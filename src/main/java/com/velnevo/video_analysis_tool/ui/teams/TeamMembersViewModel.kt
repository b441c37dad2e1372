/*
 * Backs a team members screen by holding one immutable UI state in a StateFlow that the screen
 * collects, with every action replacing it through update with a modified copy. initialize must
 * run first because it records the team id; load, addMember, inviteToTeam and reloadMembers return
 * without doing anything until it is set. Loading shows the cached team, then refreshes the team
 * and its members, and for managers also fetches join requests and a roster of connected athletes
 * from the local database. Failures become an errorMessage that dismissError clears.
 */
package com.velnevo.video_analysis_tool.ui.teams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.supabase.MessagingRepository
import com.velnevo.video_analysis_tool.supabase.TeamMember
import com.velnevo.video_analysis_tool.supabase.TeamMemberInviter
import com.velnevo.video_analysis_tool.supabase.TeamRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TeamMembersViewModel : ViewModel() {

    private val repository = TeamRepository()
    private val messagingRepository = MessagingRepository()
    private val inviter = TeamMemberInviter(messagingRepository)

    private val _uiState = MutableStateFlow(TeamMembersUiState())
    val uiState: StateFlow<TeamMembersUiState> = _uiState.asStateFlow()

    private var teamId: String? = null
    /**
     * Guards initialize so repeated calls, such as when the screen is recreated, do not start
     * another load.
     */
    private var initialized = false

    private val currentUserId: String
        get() = MyApplication.userRepository.currentUser?.userID ?: ""

    fun initialize(teamId: String) {
        // A later call with a different team id is ignored, so the first id stays for the
        // ViewModel's lifetime.
        if (initialized) return
        initialized = true
        this.teamId = teamId
        viewModelScope.launch {
            // The cached team is shown before the network fetch so the header can render at once,
            // and load overwrites it afterwards.
            repository.cachedTeam(teamId)?.let { team -> _uiState.update { it.copy(team = team) } }
            load()
        }
    }

    fun reload() {
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        val id = teamId ?: return
        // The spinner appears only while no members are shown, so a reload over an existing list
        // refreshes it silently.
        _uiState.update { it.copy(isLoading = it.members.isEmpty()) }

        // If the fetch fails or the team is missing from the result, the previous team is kept, so
        // the cached value survives offline.
        val team = runCatching { repository.fetchTeams() }
            .getOrNull()
            ?.firstOrNull { it.id == id }
            ?: _uiState.value.team
        _uiState.update { it.copy(team = team) }

        try {
            val members = repository.fetchMembers(id)
            _uiState.update { it.copy(members = members, isLoading = false) }
        } catch (e: Exception) {
            // The error is set only when there is nothing to show; with members already listed,
            // the stale list stays and any existing error is left as it was.
            _uiState.update { state ->
                state.copy(
                    isLoading = false,
                    errorMessage = if (state.members.isEmpty()) "Couldn't load members. Check your connection." else state.errorMessage,
                )
            }
        }

        // Join requests and the roster are loaded only for managers, and each fails on its own
        // without changing the state it would have set.
        if (team?.canManage == true) {
            runCatching { repository.fetchJoinRequests(id) }
                .onSuccess { requests -> _uiState.update { it.copy(requests = requests) } }
            runCatching { MyApplication.db.athleteDao().getAll() }
                .onSuccess { athletes ->
                    val roster = athletes
                        .filter { it.userId.isNotEmpty() && it.userId != currentUserId }
                        .distinctBy { it.userId }
                        .sortedBy { it.name.lowercase() }
                    _uiState.update { it.copy(connectedAthletes = roster) }
                }
        }
    }

    fun addMember(userId: String) {
        val id = teamId ?: return
        viewModelScope.launch {
            try {
                repository.addMembers(id, listOf(userId))
                // Only the member list is refetched after adding, not the team or the requests.
                reloadMembers()
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = "Couldn't add this athlete. They must be connected to you.") }
            }
        }
    }

    fun onSearchChange(text: String) = _uiState.update { it.copy(searchText = text) }

    fun onRequestSearchChange(text: String) =
        _uiState.update { it.copy(requestSearchText = text) }

    fun onRoleFilterChange(filter: TeamRoleFilter) =
        _uiState.update { it.copy(roleFilter = filter) }

    /** Direct chat mirrors the team messaging policy; you can't message yourself. */
    fun canMessage(member: TeamMember): Boolean {
        val team = _uiState.value.team ?: return false
        return team.canSendMessages &&
            member.userId != currentUserId
    }

    fun respond(requestId: String, approve: Boolean) {
        viewModelScope.launch {
            // Marks the request as in flight so the UI can disable it, and both the success path
            // and the failure path remove the mark again.
            _uiState.update { it.copy(respondingRequestIds = it.respondingRequestIds + requestId) }
            try {
                repository.respondToJoinRequest(requestId, approve)
                _uiState.update { state ->
                    state.copy(
                        requests = state.requests.filterNot { it.id == requestId },
                        respondingRequestIds = state.respondingRequestIds - requestId,
                    )
                }
                // Only an approval changes the member list, while a decline just drops the
                // request.
                if (approve) reloadMembers()
            } catch (e: Exception) {
                _uiState.update { state ->
                    state.copy(
                        respondingRequestIds = state.respondingRequestIds - requestId,
                        errorMessage = "Couldn't ${if (approve) "approve" else "decline"} the request. Check your connection.",
                    )
                }
            }
        }
    }

    /** Invites a connected athlete into [teamId]; [onSent] receives the conversation the invite went to. */
    fun inviteToTeam(athlete: Athlete, onSent: (conversationId: String) -> Unit) {
        val id = teamId ?: return
        viewModelScope.launch {
            // Sent passes its conversation id to the callback, and the other two results set an
            // error message instead.
            when (val result = inviter.invite(athlete.userId, id)) {
                is TeamMemberInviter.Result.Sent -> onSent(result.conversationId)
                is TeamMemberInviter.Result.NotLinked ->
                    _uiState.update {
                        it.copy(errorMessage = "${athlete.name} needs a linked account before they can be invited.")
                    }
                is TeamMemberInviter.Result.Failed ->
                    _uiState.update {
                        it.copy(errorMessage = "Couldn't send the invite. Check your connection.")
                    }
            }
        }
    }

    fun messageMember(member: TeamMember, onReady: (conversationId: String) -> Unit) {
        viewModelScope.launch {
            try {
                // A direct conversation is created if none exists, and onReady runs only when this
                // call succeeds.
                val conversation = messagingRepository.getOrCreateDirectConversation(member.userId)
                onReady(conversation.id)
            } catch (e: Exception) {
                _uiState.update { state ->
                    state.copy(errorMessage = "Couldn't open the conversation. Check your connection.")
                }
            }
        }
    }

    fun dismissError() = _uiState.update { it.copy(errorMessage = null) }

    /**
     * Unlike load, a failure here is ignored and the current list stays on screen.
     */
    private suspend fun reloadMembers() {
        val id = teamId ?: return
        runCatching { repository.fetchMembers(id) }
            .onSuccess { members -> _uiState.update { it.copy(members = members) } }
    }
}
