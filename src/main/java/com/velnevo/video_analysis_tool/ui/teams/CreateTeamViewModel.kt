/*
 * Holds the create-team form as one StateFlow of CreateTeamUiState that the UI observes and edits
 * through the change handlers. Edits to name, sport or organization recompute the suggested join
 * code from the current fields plus codeDigits, until markCodeCopied freezes it. create snapshots
 * the form, calls TeamRepository.createTeam and optionally mutes the new team's conversation. It
 * then reports success through a callback, or failure as an error message in state.
 */
package com.velnevo.video_analysis_tool.ui.teams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.supabase.MessagingRepository
import com.velnevo.video_analysis_tool.supabase.Team
import com.velnevo.video_analysis_tool.supabase.TeamException
import com.velnevo.video_analysis_tool.supabase.TeamJoinCode
import com.velnevo.video_analysis_tool.supabase.TeamRepository
import kotlin.random.Random
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CreateTeamViewModel : ViewModel() {

    private val repository = TeamRepository()
    private val messagingRepository = MessagingRepository()

    /** A fixed number for this form, so the suggested join code doesn't
     *  reshuffle on every keystroke — it updates deterministically as the
     *  name/sport/org it's derived from changes. */
    private val codeDigits = Random.nextInt(0, 10_000)

    /** Once the coach copies the suggested join code they own it —
     *  stop auto-regenerating it from their later name/sport/org edits. */
    private var codeFrozen = false

    /**
     * The form opens with a code suggested from three null inputs and this form's codeDigits.
     */
    private val _uiState = MutableStateFlow(
        CreateTeamUiState(suggestedCode = TeamJoinCode.suggest(null, null, null, codeDigits)),
    )
    val uiState: StateFlow<CreateTeamUiState> = _uiState.asStateFlow()

    /**
     * Each field handler commits its edit first and then regenerates, so the new value is part of
     * the recomputed code.
     */
    fun onNameChange(value: String) = _uiState.update { it.copy(name = value) }.also {
        regenerateCodeIfNeeded()
    }

    fun onSportChange(value: String) = _uiState.update { it.copy(sport = value) }.also {
        regenerateCodeIfNeeded()
    }

    fun onOrganizationChange(value: String) = _uiState.update { it.copy(organization = value) }.also {
        regenerateCodeIfNeeded()
    }

    fun onImagePicked(path: String?) = _uiState.update { it.copy(imageLocalPath = path) }

    fun onNotificationsToggle(enabled: Boolean) =
        _uiState.update { it.copy(notificationsEnabled = enabled) }

    /** Called when the coach copies the suggested code — locks it
     *  regardless of any later edit. */
    fun markCodeCopied() { codeFrozen = true }

    private fun regenerateCodeIfNeeded() {
        if (codeFrozen) return
        // Read after the triggering update, so it includes the edited field; suggest takes sport,
        // organization, then name.
        val state = _uiState.value
        _uiState.update {
            it.copy(suggestedCode = TeamJoinCode.suggest(state.sport, state.organization, state.name, codeDigits))
        }
    }

    fun create(onSuccess: (Team) -> Unit) {
        // The form is snapshotted here, so edits made while the request runs are not sent.
        val state = _uiState.value
        // Returns without launching when the trimmed name is blank or a create is already marked
        // in progress.
        if (!state.canCreate) return
        viewModelScope.launch {
            _uiState.update { it.copy(isCreating = true, errorMessage = null) }
            try {
                val team = repository.createTeam(
                    name = state.name,
                    sport = state.sport,
                    organization = state.organization,
                    imageLocalPath = state.imageLocalPath,
                    suggestedCode = state.suggestedCode,
                )
                // The notifications-off toggle maps onto the
                // conversation-level mute flag.
                if (!state.notificationsEnabled) {
                    team.conversationId?.let {
                        // runCatching swallows a failed mute, so the team still counts as created;
                        // with no conversationId the mute is skipped.
                        runCatching { messagingRepository.setConversationMuted(it, true) }
                    }
                }
                // Cleared before onSuccess, so canCreate can be true again if the screen stays
                // open.
                _uiState.update { it.copy(isCreating = false) }
                onSuccess(team)
            } catch (e: Exception) {
                // Only a TeamException's own message reaches the user; any other failure shows the
                // fixed connection hint.
                _uiState.update {
                    it.copy(
                        isCreating = false,
                        errorMessage = if (e is TeamException) e.message
                            else "Couldn't create the team. Check your connection and try again.",
                    )
                }
            }
        }
    }

    /**
     * Clears only the message and leaves the fields and suggested code unchanged.
     */
    fun dismissError() = _uiState.update { it.copy(errorMessage = null) }
}
