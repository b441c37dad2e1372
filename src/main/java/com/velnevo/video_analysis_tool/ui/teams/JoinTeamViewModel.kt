/*
 * Turns typed team codes into a debounced lookup and then a join request, publishing every change
 * as a new JoinTeamUiState through a StateFlow. Each keystroke clears the old preview and restarts
 * a single pending lookup job, so only the code present after a 400 ms pause reaches the
 * repository. requestToJoin relies on that lookup having stored a preview, since canRequest is
 * false without one.
 */
package com.velnevo.video_analysis_tool.ui.teams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.velnevo.video_analysis_tool.supabase.TeamRepository
import com.velnevo.video_analysis_tool.supabase.lookupTeam
import com.velnevo.video_analysis_tool.supabase.requestToJoin

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Debounced team lookup + join request.
 */
class JoinTeamViewModel : ViewModel() {
    private val repository = TeamRepository()

    private val _uiState = MutableStateFlow(JoinTeamUiState())
    val uiState: StateFlow<JoinTeamUiState> = _uiState.asStateFlow()

    private var lookupJob: Job? = null

    fun onCodeChange(value: String) {
        // Clearing the preview here keeps canRequest false until the new code has been looked up.
        _uiState.update { it.copy(code = value, preview = null, lookupError = null) }
        scheduleLookup()
    }

    private fun scheduleLookup() {
        // Cancelling the previous job is what makes the debounce: typing "ABCD" and then "ABCDE"
        // within 400 ms leaves only the lookup for "ABCDE".
        lookupJob?.cancel()
        val trimmed = _uiState.value.code.trim()
        // Codes shorter than four characters after trimming never start a lookup, and any stale
        // loading flag is cleared.
        if (trimmed.length < MIN_LOOKUP_LENGTH) {
            _uiState.update { it.copy(isLookingUp = false) }
            return
        }
        lookupJob = viewModelScope.launch {
            delay(LOOKUP_DEBOUNCE_MS)
            lookup()
        }
    }

    private suspend fun lookup() {
        val code = _uiState.value.code.trim()
        if (code.length < MIN_LOOKUP_LENGTH) return
        _uiState.update { it.copy(isLookingUp = true, lookupError = null) }
        try {
            val preview = repository.lookupTeam(code)
            _uiState.update {
                if (preview != null) {
                    it.copy(isLookingUp = false, preview = preview, lookupError = null)
                } else {
                    it.copy(isLookingUp = false, preview = null, lookupError = "No team found with that code.")
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            _uiState.update {
                it.copy(isLookingUp = false, preview = null, lookupError = "No team found with that code.")
            }
        }
    }

    fun requestToJoin() {
        val state = _uiState.value
        if (!state.canRequest) return
        viewModelScope.launch {
            _uiState.update { it.copy(isRequesting = true, errorMessage = null) }
            try {
                // The code captured before launch, trimmed as for lookup.
                repository.requestToJoin(state.code.trim())
                // requestSent stays true afterwards, because nothing in this class resets it.
                _uiState.update { it.copy(isRequesting = false, requestSent = true) }
            } catch (_: Exception) {
                _uiState.update {
                    it.copy(
                        isRequesting = false,
                        errorMessage = "Couldn't send your request. Check your connection and try again.",
                    )
                }
            }
        }
    }

    fun dismissError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    companion object {
        private const val LOOKUP_DEBOUNCE_MS = 400L
        private const val MIN_LOOKUP_LENGTH = 4
    }
}
