/*
 * Holds one snapshot of a team home screen: the team, chosen feed tab, activity and shared-video
 * lists with separate loading flags, members keyed by id, chat progress and an error.
 */
package com.velnevo.video_analysis_tool.ui.teams

import com.velnevo.video_analysis_tool.supabase.ConversationSharedVideoData
import com.velnevo.video_analysis_tool.supabase.Team
import com.velnevo.video_analysis_tool.supabase.TeamActivityItem
import com.velnevo.video_analysis_tool.supabase.TeamMember

data class TeamHomeUiState(
    val team: Team? = null,
    val selectedTab: TeamFeedTab = TeamFeedTab.ACTIVITY,
    val activity: List<TeamActivityItem> = emptyList(),
    val sharedVideos: List<ConversationSharedVideoData> = emptyList(),
    val membersById: Map<String, TeamMember> = emptyMap(),
    val isLoadingActivity: Boolean = false,
    val isLoadingVideos: Boolean = false,
    val isOpeningChat: Boolean = false,
    val errorMessage: String? = null,
) {
    /**
     * Null until a team is set; otherwise the role name and member-count label joined by a middle
     * dot.
     */
    val subtitle: String?
        get() = team?.let { "${it.myRole.displayName} · ${it.memberCountLabel}" }
}
