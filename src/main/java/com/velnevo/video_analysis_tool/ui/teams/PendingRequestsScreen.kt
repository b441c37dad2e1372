/*
 * Shows a team's join requests as a searchable list in which each row can be approved or declined.
 * The screen starts TeamMembersViewModel for teamId and renders everything from its uiState.
 * Typing writes requestSearchText back through onRequestSearchChange, and the list shows
 * filteredRequests. Each row's buttons pass the request id to respond, with true for Approve and
 * false for Decline.
 */
package com.velnevo.video_analysis_tool.ui.teams

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.ui.components.CachedProfileAvatar
import com.velnevo.video_analysis_tool.ui.components.VisualEyesSearchBar

/** A team's pending join requests, each approved or declined by an admin. */
@Composable
fun PendingRequestsScreen(navController: NavController, teamId: String, viewModel: TeamMembersViewModel = viewModel()) {
    // Keyed on teamId, so initialize runs on first composition and again only when the screen is
    // shown for another team, not on every recomposition.
    LaunchedEffect(teamId) { viewModel.initialize(teamId) }
    // The screen recomposes whenever the view model publishes a new state.
    val state by viewModel.uiState.collectAsState()
    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            TeamScreenHeader("Pending Requests", onBack = { navController.popBackStack() })
            VisualEyesSearchBar(value = state.requestSearchText, onValueChange = viewModel::onRequestSearchChange,
                placeholder = "Search by name...", modifier = Modifier.padding(horizontal = 16.dp))
            // The error sits inline above the list until the state's errorMessage goes back to
            // null.
            state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
            val requests = state.filteredRequests
            // The empty message is held back while isLoading is true, so it does not show before
            // the first load has answered. It sits above the LazyColumn rather than inside it.
            if (requests.isEmpty() && !state.isLoading) Text("No pending requests", Modifier.padding(16.dp))
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by request id, so Compose keeps each row tied to its request when
                // the filter changes or a request leaves the list. Two requests with the same id
                // would make LazyColumn reject the key.
                items(requests.size, key = { requests[it].id }) { index ->
                    val request = requests[index]
                    // busy is worked out per row, so a response in flight locks only that
                    // request's buttons and leaves the others usable.
                    val busy = request.id in state.respondingRequestIds
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // orEmpty turns a missing picture into an empty path for the avatar.
                        CachedProfileAvatar(imagePath = request.profilePicture.orEmpty(), username = request.name, size = 44.dp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(request.name, fontWeight = FontWeight.SemiBold)
                            if (request.profileSubtitle.isNotEmpty()) Text(request.profileSubtitle, fontSize = 13.sp)
                        }
                        TextButton(onClick = { viewModel.respond(request.id, true) }, enabled = !busy) { Text("Approve") }
                        TextButton(onClick = { viewModel.respond(request.id, false) }, enabled = !busy) { Text("Decline") }
                    }
                }
            }
        }
    }
}
