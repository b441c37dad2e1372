/*
 * Renders one row of a lazy member list. It looks up the member by index, draws MemberRow followed
 * by a faint inset divider, and navigates to that member's detail screen on click. Management
 * rights come from the team and are false while the team is null.
 */
package com.velnevo.video_analysis_tool.ui.teams

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.velnevo.video_analysis_tool.supabase.Team
import com.velnevo.video_analysis_tool.supabase.TeamMember
import com.velnevo.video_analysis_tool.ui.Screen

internal class TeamMemberItem(
    private val items: List<TeamMember>,
    private val team: Team?,
    private val navController: NavController,
    private val teamId: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val member = items[index]
        val canManage = team?.canManage == true
        // Keyed on navController, teamId and member, so the click lambda is rebuilt only when one
        // of them changes.
        val onClick = remember(navController, teamId, member) {
            {
                navController.navigate(Screen.TeamMemberDetail.createRoute(teamId, member.userId))
            }
        }
        MemberRow(member, canManage, onClick)
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
        )
    }
}
