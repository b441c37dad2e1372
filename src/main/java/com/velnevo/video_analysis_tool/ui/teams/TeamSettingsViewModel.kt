/*
 * Holds the Team Settings form as one immutable state object in a StateFlow, where every change is
 * a copy made through update. initialize must run first, because it stores the team id. Save, the
 * join-code actions, delete and leave all need that id and otherwise return without doing
 * anything. Loading seeds the form from the cache, then from the network. Field edits stay local
 * until save sends them, while the notification, join-code, delete and leave actions call their
 * repository at once. Save, the code actions, delete and leave each set a busy flag before their
 * call, clear it on success and failure, and put failure text into errorMessage or
 * codeErrorMessage.
 */
package com.velnevo.video_analysis_tool.ui.teams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.supabase.MessagingRepository
import com.velnevo.video_analysis_tool.supabase.Team
import com.velnevo.video_analysis_tool.supabase.TeamException
import com.velnevo.video_analysis_tool.supabase.TeamJoinCode
import com.velnevo.video_analysis_tool.supabase.TeamRepository
import com.velnevo.video_analysis_tool.supabase.setJoinCode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the Team Settings screen.
 *
 * Editable fields (name / sport / organization) are seeded from the cached team
 * and kept in local form state; we only write back on Save. Team image is
 * edited as a pending local path that's handed to the repository on Save.
 */
class TeamSettingsViewModel : ViewModel() {

    private val repository = TeamRepository()
    private val messagingRepository = MessagingRepository()

    private val _uiState = MutableStateFlow(TeamSettingsUiState())
    val uiState: StateFlow<TeamSettingsUiState> = _uiState.asStateFlow()

    /**
     * Stays null until initialize runs, which turns every later repository action into a silent
     * no-op before then.
     */
    private var teamId: String? = null
    /**
     * Set before the loading coroutine starts, so a second call made while the first load is still
     * running also returns immediately.
     */
    private var initialized = false

    fun initialize(teamId: String) {
        if (initialized) return // don't clobber in-progress edits on re-entry
        initialized = true
        this.teamId = teamId
        viewModelScope.launch {
            // Fast path: cached team + cached conversation (no network wait).
            val cached = repository.cachedTeam(teamId)
            // The cached team seeds the form before any network call; without one, the form keeps
            // its defaults until the fetch below.
            cached?.let(::seed)
            cached?.conversationId?.let { conversationId ->
                val conversation = runCatching {
                    messagingRepository.cachedConversation(conversationId)
                }.getOrNull()
                if (conversation != null) {
                    // Notifications count as on exactly when the conversation is not muted.
                    _uiState.update { it.copy(notificationsEnabled = !conversation.muted) }
                }
            }
            // Then refresh from the network, but keep a pending image edit
            // the user has already started.
            val fresh = runCatching {
                // fresh is null both when the fetch throws and when no team has this id, and
                // either way the state stays as the cache left it.
                repository.fetchTeams().firstOrNull { it.id == teamId }
            }.getOrNull()
            // A full re-seed happens only when no image was picked or removed, and it also resets
            // name, sport and organization to the fetched values.
            if (fresh != null && _uiState.value.newImageLocalPath == null && !_uiState.value.imageCleared) {
                seed(fresh)
            } else if (fresh != null) {
                // With an image edit pending, only the team object and join code are refreshed, so
                // the form fields and existing image path keep their current values.
                _uiState.update { it.copy(team = fresh, joinCode = fresh.joinCode) }
            }
        }
    }

    /**
     * Null sport or organization become empty strings, so the text fields always receive a
     * non-null value.
     */
    private fun seed(team: Team) {
        _uiState.update {
            it.copy(
                team = team,
                name = team.name,
                sport = team.sport.orEmpty(),
                organization = team.organization.orEmpty(),
                existingImagePath = team.imageUrl,
                joinCode = team.joinCode,
            )
        }
    }

    /**
     * Field edits only change local state and reach the backend only through save.
     */
    fun onNameChange(value: String) = _uiState.update { it.copy(name = value) }

    fun onSportChange(value: String) = _uiState.update { it.copy(sport = value) }

    fun onOrganizationChange(value: String) = _uiState.update { it.copy(organization = value) }

    /** A freshly picked image (local path); undoes a pending removal. */
    fun onImagePicked(path: String?) =
        _uiState.update { it.copy(newImageLocalPath = path, imageCleared = false) }

    /**
     * Also drops any picked image, so a pick followed by a clear leaves the image removed rather
     * than replaced.
     */
    fun onImageCleared() =
        _uiState.update { it.copy(newImageLocalPath = null, imageCleared = true) }

    /** Optimistically toggle team-chat notifications and persist mute state. */
    fun onNotificationsToggle(enabled: Boolean) {
        _uiState.update { it.copy(notificationsEnabled = enabled) }
        // Without a loaded team or a conversation id, the switch changes locally and nothing is
        // persisted.
        val conversationId = _uiState.value.team?.conversationId ?: return
        viewModelScope.launch {
            runCatching {
                // On failure the switch reverts and an error message is shown.
                messagingRepository.setConversationMuted(conversationId, !enabled)
            }.onFailure {
                // Setting the switch to !enabled restores the value the user just moved away from.
                _uiState.update {
                    it.copy(
                        notificationsEnabled = !enabled,
                        errorMessage = "Couldn't update notifications. Check your connection.",
                    )
                }
            }
        }
    }

    /** Persist edits. No-op unless the form can be saved. */
    fun save(onSuccess: () -> Unit) {
        val id = teamId ?: return
        // This snapshot is what gets sent, so edits typed after save is called are not part of
        // this request.
        val state = _uiState.value
        // canSave comes from TeamSettingsUiState, and when it is false the call does nothing and
        // shows no error.
        if (!state.canSave) return
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true, errorMessage = null) }
            try {
                // Example: after onImageCleared, newImageLocalPath is null and imageCleared is
                // true, so the repository receives null for both the new and the existing image.
                repository.updateTeam(
                    teamId = id,
                    name = state.name,
                    sport = state.sport,
                    organization = state.organization,
                    newImageLocalPath = state.newImageLocalPath,
                    // Keep the existing image unless the coach removed it.
                    existingImagePath = if (state.imageCleared) null else state.existingImagePath,
                )
                // Clears the pending image edit so a later save does not resend it, while name,
                // sport and organization stay as typed.
                _uiState.update { it.copy(newImageLocalPath = null, imageCleared = false, isSaving = false) }
                // Runs only after updateTeam returns without throwing.
                onSuccess()
            } catch (e: Exception) {
                // A TeamException's own message is shown as it is, and any other exception gets
                // the generic text.
                val message =
                    if (e is TeamException) e.message
                    else "Couldn't save the team. Check your connection and try again."
                _uiState.update { it.copy(isSaving = false, errorMessage = message) }
            }
        }
    }

    fun beginEditingCode() {
        // The draft starts as the current code, so the coach edits it rather than typing from
        // scratch.
        _uiState.update { it.copy(isEditingCode = true, codeDraft = it.joinCode, codeErrorMessage = null) }
    }

    fun cancelEditingCode() {
        _uiState.update { it.copy(isEditingCode = false, codeDraft = "", codeErrorMessage = null) }
    }

    /**
     * Typing clears any earlier validation error right away.
     */
    fun onCodeDraftChange(value: String) =
        _uiState.update { it.copy(codeDraft = value, codeErrorMessage = null) }

    /** Validate + save the coach-typed code. */
    fun saveCode() {
        val id = teamId ?: return
        // Normalised before validation and sending, so "  ab-12 " becomes "AB-12".
        val code = _uiState.value.codeDraft.trim().uppercase()
        // A bad format is reported without a network call or a busy flag.
        if (!TeamJoinCode.isValidFormat(code)) {
            _uiState.update { it.copy(codeErrorMessage = "Use 4–24 characters: letters, numbers, and dashes.") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isSavingCode = true, codeErrorMessage = null) }
            try {
                // State takes the code the repository returns, not the local draft.
                val saved = repository.setJoinCode(id, code)
                _uiState.update {
                    it.copy(joinCode = saved, isEditingCode = false, codeDraft = "", isSavingCode = false)
                }
            } catch (e: Exception) {
                val message =
                    if (e is TeamException) e.message
                    else if (e.message?.contains("taken", ignoreCase = true) == true)
                        "That code is already taken. Try another."
                    else
                        "Couldn't update the code. Check your connection."
                _uiState.update { it.copy(isSavingCode = false, codeErrorMessage = message) }
            }
        }
    }

    /** Ask the backend to mint a fresh code. */
    fun regenerateCode() {
        val id = teamId ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isSavingCode = true, codeErrorMessage = null) }
            try {
                // On success, editing mode and the draft are left as they were, and only the shown
                // code changes.
                val saved = repository.setJoinCode(id, null)
                _uiState.update { it.copy(joinCode = saved, isSavingCode = false) }
            } catch (e: Exception) {
                // Every failure gets the same fixed text, and the exception message is not shown
                // here.
                _uiState.update {
                    it.copy(isSavingCode = false, codeErrorMessage = "Couldn't generate a new code. Check your connection.")
                }
            }
        }
    }

    /** Delete the team, then navigate home via [onSuccess]. */
    fun deleteTeam(onSuccess: () -> Unit) {
        val id = teamId ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isDeleting = true, errorMessage = null) }
            try {
                // onSuccess runs only after the delete returns, so on failure the caller is not
                // invoked and the screen stays.
                repository.deleteTeam(id)
                _uiState.update { it.copy(isDeleting = false) }
                onSuccess()
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isDeleting = false,
                        errorMessage = "Couldn't delete the team. Check your connection.",
                    )
                }
            }
        }
    }

    /** Leave the team, then navigate home via [onSuccess]. */
    fun leaveTeam(onSuccess: () -> Unit) {
        val id = teamId ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isLeaving = true, errorMessage = null) }
            try {
                // Follows the same flow as deleteTeam, with isLeaving as the busy flag.
                repository.leaveTeam(id)
                _uiState.update { it.copy(isLeaving = false) }
                onSuccess()
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(isLeaving = false, errorMessage = "Couldn't leave the team. Check your connection.")
                }
            }
        }
    }

    /**
     * Clears only errorMessage, while codeErrorMessage is cleared separately by the code-editing
     * actions.
     */
    fun dismissError() =
        _uiState.update { it.copy(errorMessage = null) }
}
