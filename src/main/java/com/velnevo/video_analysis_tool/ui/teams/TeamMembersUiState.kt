/*
 * Holds the team members screen state and derives filtered views from it. Member filtering applies
 * the role filter first, then a trimmed, case-insensitive name search. Join requests are filtered
 * by their own search text.
 */
package com.velnevo.video_analysis_tool.ui.teams

import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.supabase.Team
import com.velnevo.video_analysis_tool.supabase.TeamJoinRequest
import com.velnevo.video_analysis_tool.supabase.TeamMember

data class TeamMembersUiState(
    val team: Team? = null,
    val members: List<TeamMember> = emptyList(),
    val requests: List<TeamJoinRequest> = emptyList(),
    val searchText: String = "",
    val requestSearchText: String = "",
    val roleFilter: TeamRoleFilter = TeamRoleFilter.ALL,
    val isLoading: Boolean = false,
    val respondingRequestIds: Set<String> = emptySet(),
    val connectedAthletes: List<Athlete> = emptyList(),
    val errorMessage: String? = null,
) {
    val athletesAvailableToAdd: List<Athlete>
        get() {
            // The set keeps each athlete check cheap; any athlete whose userId is already a member
            // is dropped.
            val memberIds = members.map { it.userId }.toSet()
            return connectedAthletes.filter { it.userId !in memberIds }
        }

    val filteredMembers: List<TeamMember>
        get() {
            // A null role, as in the ALL filter, skips role filtering. For example, MANAGERS with
            // the query " an " keeps managers whose names contain "an" in any case.
            val roleScoped = roleFilter.role?.let { role ->
                members.filter { it.role == role }
            } ?: members
            val query = searchText.trim()
            if (query.isEmpty()) return roleScoped
            return roleScoped.filter { it.name.contains(query, ignoreCase = true) }
        }

    val filteredRequests: List<TeamJoinRequest>
        get() {
            val query = requestSearchText.trim()
            if (query.isEmpty()) return requests
            return requests.filter { it.name.contains(query, ignoreCase = true) }
        }

    /**
     * Counts every loaded request and ignores the request search text.
     */
    val pendingRequestCount: Int get() = requests.size
}
