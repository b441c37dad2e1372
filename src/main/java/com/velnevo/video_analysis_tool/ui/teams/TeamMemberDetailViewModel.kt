/*
 * Backs a screen for one team member. It loads that member from the team's member list, tracks
 * whether the viewer has blocked them, and runs role changes, removal, blocking and reporting
 * through two repositories. The network actions read the ids stored by initialize, so calling them
 * earlier returns without doing anything. All results go into one immutable state flow, updated by
 * copy, and errorMessage carries both failures and the report confirmation. Each action is
 * launched in viewModelScope, so it is cancelled when the view model is cleared.
 */
package com.velnevo.video_analysis_tool.ui.teams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.supabase.ModerationRepository
import com.velnevo.video_analysis_tool.supabase.ReportReason
import com.velnevo.video_analysis_tool.supabase.TeamRepository
import com.velnevo.video_analysis_tool.supabase.TeamRole
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class TeamMemberDetailViewModel : ViewModel() {
    private val repository = TeamRepository()
    private val moderationRepository = ModerationRepository()

    private val _uiState = MutableStateFlow(TeamMemberDetailUiState())
    val uiState: StateFlow<TeamMemberDetailUiState> = _uiState.asStateFlow()

    /**
     * Makes initialize run once per instance. Later calls are ignored, even with different ids.
     */
    private var initialized = false
    private var teamId: String? = null
    private var userId: String? = null

    fun initialize(teamId: String, userId: String) {
        if (initialized) return
        initialized = true
        this.teamId = teamId
        this.userId = userId

        viewModelScope.launch {
            // Show cached team immediately if available.
            repository.cachedTeam(teamId)?.let { cached ->
                _uiState.update { it.copy(team = cached) }
            }

            // The loading flag is set after any cached team is applied, so the cached team can
            // show while the members load.
            _uiState.update { it.copy(isLoading = true) }

            try {
                val members = repository.fetchMembers(teamId)
                // If the user is not in the fetched list, member becomes null and the role
                // selection falls back to MEMBER.
                val member = members.firstOrNull { it.userId == userId }
                _uiState.update {
                    it.copy(
                        member = member,
                        selectedRole = member?.role ?: TeamRole.MEMBER,
                        isLoading = false
                    )
                }
            } catch (_: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "Couldn't load this member. Check your connection."
                    )
                }
            }

            // Block status is independent of team membership — fetch it even if the
            // member list load above failed.
            loadBlockStatus()
        }
    }

    /**
     * Failures are dropped silently here. isBlocked keeps its previous value and no error message
     * is set.
     */
    private suspend fun loadBlockStatus() {
        val currentUserId = userId ?: return
        runCatching { moderationRepository.fetchBlockedUserIds() }
            .onSuccess { blockedIds ->
                _uiState.update { it.copy(isBlocked = currentUserId in blockedIds) }
            }
    }

    /**
     * Toggles the block state for this member via ModerationRepository. Updates
     * the block state once the write succeeds and surfaces an error message if
     * it fails.
     */
    fun toggleBlock() {
        val targetUserId = userId ?: return
        // Ignores further taps while a block or unblock write is in flight, so two writes cannot
        // overlap.
        if (_uiState.value.isBlocking) return

        // The direction is fixed from the state at tap time. isBlocked flips only after the
        // repository call succeeds, so a failure leaves the old value shown.
        val willBlock = !_uiState.value.isBlocked
        viewModelScope.launch {
            _uiState.update { it.copy(isBlocking = true, errorMessage = null) }
            try {
                if (willBlock) {
                    moderationRepository.blockUser(targetUserId)
                } else {
                    moderationRepository.unblockUser(targetUserId)
                }
                _uiState.update { it.copy(isBlocking = false, isBlocked = willBlock) }
            } catch (_: Exception) {
                _uiState.update {
                    it.copy(
                        isBlocking = false,
                        errorMessage = if (willBlock) "Couldn't block this user."
                            else "Couldn't unblock this user."
                    )
                }
            }
        }
    }

    /**
     * Reports this user and optionally blocks them at the same time.
     */
    fun reportMember(reason: ReportReason, details: String?, alsoBlock: Boolean) {
        val targetUserId = userId ?: return
        viewModelScope.launch {
            try {
                moderationRepository.reportUser(targetUserId, reason, details)
                if (alsoBlock) {
                    // A failed block after a successful report is swallowed. isBlocked stays
                    // unchanged and the user still sees the submitted message.
                    runCatching { moderationRepository.blockUser(targetUserId) }
                        .onSuccess { _uiState.update { it.copy(isBlocked = true) } }
                }
                // This success notice reuses errorMessage, so dismissError clears it the same way
                // as a failure.
                _uiState.update { it.copy(errorMessage = "Report submitted. Thanks for letting us know.") }
            } catch (_: Exception) {
                _uiState.update { it.copy(errorMessage = "Couldn't submit the report. Check your connection.") }
            }
        }
    }

    fun selectRole(role: TeamRole) {
        // Role selection is frozen for the owner's row.
        if (!_uiState.value.isOwnerRow) {
            _uiState.update { it.copy(selectedRole = role) }
        }
    }

    fun saveRole(onSuccess: () -> Unit) {
        val tid = teamId ?: return
        val uid = userId ?: return
        val role = _uiState.value.selectedRole
        // Returns without setting an error when the state disallows saving.
        if (!_uiState.value.canSave) return

        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true, errorMessage = null) }
            try {
                repository.setMemberRole(tid, uid, role)
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        member = it.member?.copy(role = role)
                    )
                }
                // onSuccess runs after the state update, on viewModelScope's main dispatcher, for
                // example so the screen can navigate away.
                onSuccess()
            } catch (_: Exception) {
                _uiState.update {
                    it.copy(isSaving = false, errorMessage = "Couldn't update the role. Check your connection.")
                }
            }
        }
    }

    fun removeFromTeam(onSuccess: () -> Unit) {
        val tid = teamId ?: return
        val uid = userId ?: return
        viewModelScope.launch {
            // isRemoving is cleared on both the success and failure paths, so the screen never
            // stays stuck in a removing state.
            _uiState.update { it.copy(isRemoving = true, errorMessage = null) }
            try {
                repository.removeMember(tid, uid)
                _uiState.update { it.copy(isRemoving = false) }
                onSuccess()
            } catch (_: Exception) {
                _uiState.update {
                    it.copy(isRemoving = false, errorMessage = "Couldn't remove this member. Check your connection.")
                }
            }
        }
    }

    fun dismissError() {
        _uiState.update { it.copy(errorMessage = null) }
    }
}
