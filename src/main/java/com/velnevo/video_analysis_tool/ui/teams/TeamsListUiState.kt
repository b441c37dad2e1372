/*
 * Holds the teams list screen state and derives a case-insensitive name filter of the loaded teams
 * from the search text.
 */
package com.velnevo.video_analysis_tool.ui.teams

import com.velnevo.video_analysis_tool.supabase.Team

data class TeamsListUiState(
    val teams: List<Team> = emptyList(),
    val searchText: String = "",
    val isLoading: Boolean = false,
    val isFromCache: Boolean = false,
    val errorMessage: String? = null,
    val hasLoaded: Boolean = false
) {
    val filteredTeams: List<Team>
        get() {
            val query = searchText.trim()
            // A blank query such as "  " trims to empty and returns every team unfiltered.
            if (query.isEmpty()) return teams
            return teams.filter { it.name.contains(query, ignoreCase = true) }
        }
}
