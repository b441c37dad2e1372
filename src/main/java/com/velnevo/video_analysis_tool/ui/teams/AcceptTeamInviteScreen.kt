/*
 * Screen that shows a team from an invite token and lets the user join it, drawn entirely from
 * AcceptTeamInviteViewModel's ui state. The token goes to the view model once per token value. The
 * loading spinner, load error, preview, blocked message and accept error are each drawn only when
 * present, so several can show at once. On success the view model's callback gives a team id, and
 * the screen navigates to that team, removing itself from the back stack.
 */
package com.velnevo.video_analysis_tool.ui.teams

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.components.VisualEyesPrimaryButton

/** An invite link or chat invite: previews the team and joins it. */
@Composable
fun AcceptTeamInviteScreen(navController: NavController, token: String, viewModel: AcceptTeamInviteViewModel = viewModel()) {
    // Keyed on token, so recomposition doesn't initialize the view model again, but a new token
    // does.
    LaunchedEffect(token) { viewModel.initialize(token) }
    val state by viewModel.uiState.collectAsState()
    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            TeamScreenHeader("Team Invitation", onBack = { navController.popBackStack() })
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                if (state.isLoading) CircularProgressIndicator()
                state.loadError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                state.preview?.let { preview ->
                    Text(preview.teamName, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text(preview.subtitle)
                    preview.inviterName?.let { Text("Invited by $it") }
                }
                state.blockedMessage?.let { Text(it) }
                // The Join button exists only when a preview exists. canAccept decides whether it
                // is enabled, and isAccepting shows its loading state.
                if (state.preview != null) {
                    VisualEyesPrimaryButton(
                        text = "Join Team",
                        onClick = {
                            viewModel.accept { teamId ->
                                navController.navigate(Screen.Team.createRoute(teamId)) {
                                    // inclusive removes the invite screen as well, so Back from
                                    // the team page doesn't return to this invite.
                                    popUpTo(Screen.AcceptTeamInvite.route) { inclusive = true }
                                }
                            }
                        },
                        isLoading = state.isAccepting,
                        enabled = state.canAccept,
                    )
                }
                // errorMessage is separate from loadError and is drawn below the button.
                state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}
