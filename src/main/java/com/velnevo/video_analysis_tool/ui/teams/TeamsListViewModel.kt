/*
 * Holds the teams list screen state in one StateFlow and keeps it filled from TeamRepository,
 * showing cached teams first and then replacing them with a network fetch. loadIfNeeded is the
 * entry point: the first call loads the cache and then calls refresh, and later calls only reread
 * the cache. When a fetch fails, refresh falls back to the cache and sets isFromCache, and it
 * reports an error only when the cache is empty. Search text, team creation and error dismissal
 * all update the same state through copy.
 */
package com.velnevo.video_analysis_tool.ui.teams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.supabase.TeamRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TeamsListViewModel : ViewModel() {
    private val repository = TeamRepository()

    private val _uiState = MutableStateFlow(TeamsListUiState())
    val uiState: StateFlow<TeamsListUiState> = _uiState.asStateFlow()

    fun loadIfNeeded() {
        if (_uiState.value.hasLoaded) {
            refreshFromCache()
            return
        }
        // hasLoaded is set before the coroutine starts, so a second call made while the first load
        // is still running goes to refreshFromCache instead of starting another fetch.
        _uiState.update { it.copy(hasLoaded = true) }
        viewModelScope.launch {
            // Show whatever was last cached while the fresh fetch runs.
            val cached = runCatching { repository.cachedTeams() }.getOrDefault(emptyList())
            _uiState.update { it.copy(teams = cached) }
            refresh()
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // The spinner shows only when there is nothing to display; with cached teams already
            // on screen, the fetch runs without isLoading.
            _uiState.update { it.copy(isLoading = it.teams.isEmpty()) }
            try {
                val teams = repository.fetchTeams()
                _uiState.update {
                    it.copy(
                        teams = teams,
                        isLoading = false,
                        isFromCache = false,
                        errorMessage = null,
                    )
                }
            } catch (e: Exception) {
                // If a fetch fails but we still have cached teams, show those
                // instead of flashing an error state.
                val cached = runCatching { repository.cachedTeams() }.getOrDefault(emptyList())
                // The fallback keeps the current searchText and other fields, and a failed cache
                // read counts as an empty cache.
                _uiState.update {
                    if (cached.isNotEmpty()) {
                        it.copy(teams = cached, isLoading = false, isFromCache = true, errorMessage = null)
                    } else {
                        it.copy(
                            isLoading = false,
                            errorMessage = "Couldn't load teams. Check your connection.",
                        )
                    }
                }
            }
        }
    }

    /** Reloads teams from the repository cache without hitting the network. */
    fun refreshFromCache() {
        viewModelScope.launch {
            val cached = runCatching { repository.cachedTeams() }.getOrDefault(emptyList())
            _uiState.update {
                // An empty cache result only replaces a list that is already empty, so teams
                // already shown are not cleared by a cache miss.
                if (cached.isNotEmpty() || it.teams.isEmpty()) {
                    it.copy(teams = cached)
                } else {
                    it
                }
            }
        }
    }

    fun onSearchChange(text: String) {
        _uiState.update { it.copy(searchText = text) }
    }

    /**
     * Creates a team named [name] and adds the given legacy member user ids;
     * failures while adding members are ignored.
     */
    fun makeTeamFromLegacy(name: String, memberUserIds: List<String>) {
        viewModelScope.launch {
            try {
                val team = repository.createTeam(name, null, null)
                if (memberUserIds.isNotEmpty()) {
                    // If adding members fails, the team stays created and refresh still runs; only
                    // a createTeam failure sets the error message.
                    runCatching { repository.addMembers(team.id, memberUserIds) }
                }
                refresh()
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(errorMessage = "Couldn't create $name. Check your connection and try again.")
                }
            }
        }
    }

    fun dismissError() {
        _uiState.update { it.copy(errorMessage = null) }
    }
}
