/*
 * Drives the invite-acceptance screen: a token handed in once through initialize starts a lookup,
 * and accept then sends the join request, with both publishing their results into one state flow.
 * That order matters, because load and accept return early while no token is stored. Service
 * exceptions are caught and turned into user-facing messages instead of being rethrown.
 */
package com.velnevo.video_analysis_tool.ui.teams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.supabase.TeamInviteService
import com.velnevo.video_analysis_tool.supabase.TeamRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AcceptTeamInviteViewModel(
    private val service: TeamInviteService
) : ViewModel() {

    /**
     * Falls back to a TeamRepository as the service when built without arguments.
     */
    constructor() : this(TeamRepository())

    private val _uiState = MutableStateFlow(AcceptTeamInviteUiState())
    val uiState: StateFlow<AcceptTeamInviteUiState> = _uiState.asStateFlow()

    private var token: String? = null
    private var initialized: Boolean = false

    fun initialize(token: String) {
        // Later calls are ignored even when they pass a different token, so the first lookup runs
        // only once.
        if (initialized) return
        initialized = true
        this.token = token
        load()
    }

    /**
     * Can be called again to reload, and the earlier preview stays in state until a new one
     * replaces it.
     */
    fun load() {
        val token = this.token ?: return
        _uiState.update { it.copy(isLoading = true, loadError = null) }
        viewModelScope.launch {
            try {
                val preview = service.lookupTeamInvite(token)
                _uiState.update {
                    it.copy(isLoading = false, preview = preview, loadError = null)
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        loadError = "Couldn't load the invitation. Check your connection."
                    )
                }
            }
        }
    }

    fun accept(onJoined: (String) -> Unit = {}) {
        val token = this.token ?: return
        // This blocks double submission, because canAccept turns false while a request runs and
        // after it succeeds.
        if (!_uiState.value.canAccept) return
        _uiState.update { it.copy(isAccepting = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                val result = service.acceptTeamInvite(token)
                _uiState.update {
                    it.copy(
                        isAccepting = false,
                        accepted = true,
                        acceptedTeamId = result.teamId,
                        alreadyMember = result.alreadyMember
                    )
                }
                // Runs only on success, after the state already shows the join, and receives the
                // joined team's id.
                onJoined(result.teamId)
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isAccepting = false,
                        errorMessage = "Couldn't join the team. Check your connection and try again."
                    )
                }
            }
        }
    }

    fun dismissError() {
        _uiState.update { it.copy(errorMessage = null) }
    }
}
