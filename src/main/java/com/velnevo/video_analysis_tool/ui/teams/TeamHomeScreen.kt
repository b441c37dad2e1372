/*
 * Shows one team: its name and subtitle, buttons for team chat, video sharing and members, and a
 * tab row that switches the list between the activity feed and the shared videos. All data comes
 * from TeamHomeViewModel, started for teamId on entry. An error it reports becomes a toast and is
 * then dismissed. Opening the chat goes through openTeamChat, which calls back with an id and a
 * flag that the screen passes to the chat route.
 */
package com.velnevo.video_analysis_tool.ui.teams

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.ui.Screen

/** A team's home: header, chat/members/settings, and the Activity and Videos feeds. */
@Composable
fun TeamHomeScreen(navController: NavController, teamId: String, viewModel: TeamHomeViewModel = viewModel()) {
    LaunchedEffect(teamId) { viewModel.initialize(teamId) }
    val state by viewModel.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on the message, so each new error text triggers one toast. dismissError runs right
    // after the toast, so the message is consumed once shown.
    LaunchedEffect(state.errorMessage) {
        state.errorMessage?.let { MyApplication.toast(context, it); viewModel.dismissError() }
    }
    // picker is false for Team chat and true for Share video. Both go through openTeamChat, and
    // navigation happens only when it invokes the lambda.
    val openChat = { picker: Boolean ->
        viewModel.openTeamChat(picker) { id, show -> navController.navigate(Screen.Chat.createRoute(id, show)) }
    }
    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Until the team loads, the title is empty.
            TeamScreenHeader(state.team?.name ?: "", onBack = { navController.popBackStack() }) {
                IconButton(onClick = { navController.navigate(Screen.TeamSettings.createRoute(teamId)) }) { Icon(Icons.Default.Settings, "Team settings") }
            }
            state.subtitle?.let { Text(it, Modifier.padding(horizontal = 16.dp)) }
            Row(Modifier.padding(horizontal = 8.dp)) {
                // Both chat buttons are disabled while isOpeningChat is true, so repeated taps do
                // not start a second open.
                TextButton(onClick = { openChat(false) }, enabled = !state.isOpeningChat) { Text("Team chat") }
                // Share video appears only when the team reports canSendMessages as true; a null
                // team hides it.
                if (state.team?.canSendMessages == true) TextButton(onClick = { openChat(true) }, enabled = !state.isOpeningChat) { Text("Share video") }
                TextButton(onClick = { navController.navigate(Screen.TeamMembers.createRoute(teamId)) }) { Text("Members") }
            }
            // The selected index is the enum ordinal, so the order of the Tabs below must match
            // TeamFeedTab's declaration order for the indicator to sit under the right tab.
            TabRow(selectedTabIndex = state.selectedTab.ordinal) {
                Tab(state.selectedTab == TeamFeedTab.ACTIVITY, { viewModel.selectTab(TeamFeedTab.ACTIVITY) }, text = { Text("Activity") })
                Tab(state.selectedTab == TeamFeedTab.VIDEOS, { viewModel.selectTab(TeamFeedTab.VIDEOS) }, text = { Text("Videos") })
            }
            LazyColumn(Modifier.fillMaxSize()) {
                if (state.selectedTab == TeamFeedTab.ACTIVITY) {
                    // The row content is built once per list build, and each item then calls it
                    // with its LazyItemScope and index.
                    val content = ActivityItemContent(state.activity)
                    items(state.activity.size, key = { state.activity[it].id }) { content(this, it) }
                    // The empty message is added only once loading ends, so an empty list during
                    // the fetch shows nothing.
                    if (state.activity.isEmpty() && !state.isLoadingActivity) item { Text("No activity yet", Modifier.padding(16.dp)) }
                } else {
                    val videos = state.sharedVideos
                    val content = VideoItemContent(videos, viewModel, scope, navController, context)
                    // Videos are keyed by videoUuid, so the same video must not appear twice in
                    // sharedVideos, or LazyColumn rejects the duplicate key.
                    items(videos.size, key = { videos[it].videoUuid }) { content(this, it) }
                    if (videos.isEmpty() && !state.isLoadingVideos) item { Text("No videos shared yet", Modifier.padding(16.dp)) }
                }
            }
        }
    }
}
