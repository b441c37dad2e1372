/*
 * Join-by-code screen. Each code edit goes to JoinTeamViewModel, and the screen shows the lookup
 * progress, error and team preview that come back in its ui state. Once a preview exists, the
 * request button appears until requestSent replaces it with a confirmation line. The code and
 * request handlers are remembered per view model, so the same instances are reused across
 * recompositions.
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.ui.components.VisualEyesPrimaryButton

/** Join by code: the code previews the team, then a join request goes to its admins. */
@Composable
fun JoinTeamScreen(navController: NavController, viewModel: JoinTeamViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    val onCode = remember(viewModel) { OnCodeChangeReference(viewModel) }
    val onRequest = remember(viewModel) { RequestToJoinReference(viewModel) }
    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            TeamScreenHeader("Join a Team", onBack = { navController.popBackStack() })
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Characters capitalization asks the keyboard for upper-case letters.
                TeamTextField("Team Code", state.code, onCode, keyboardCapitalization = KeyboardCapitalization.Characters)
                if (state.isLookingUp) CircularProgressIndicator()
                state.lookupError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                state.preview?.let { preview ->
                    Text(preview.name, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // listOfNotNull drops a missing sport or organization, so a team with no sport
                    // shows, for example, "Club · 12 members".
                    Text(listOfNotNull(preview.sport, preview.organization, "${preview.memberCount} members").joinToString(" · "))
                    // After a request is sent, the button is replaced by a confirmation line, so a
                    // second request can't be started from here.
                    if (state.requestSent) {
                        Text("Request sent. A team admin will review it.")
                    } else {
                        // The title, enabled state and loading state all come from the view model.
                        VisualEyesPrimaryButton(text = state.requestButtonTitle, onClick = onRequest, isLoading = state.isRequesting, enabled = state.canRequest)
                    }
                }
                state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}
