/*
 * Form for a new team whose field values all come from CreateTeamViewModel's ui state. Each edit
 * goes to the view model through a handler object remembered per view model, and the screen
 * redraws from the state that comes back. A picked image is first copied into the cache with
 * copyUriToCache, and the result is passed to onImagePicked; removing the image passes null
 * instead. The team code is the view model's suggestion and is shown read-only. Create calls the
 * view model, whose callback with the new team navigates to it and drops this screen from the back
 * stack.
 */
package com.velnevo.video_analysis_tool.ui.teams

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.components.VisualEyesPrimaryButton

/** New team form: name, sport, organization, image, notifications; shows the suggested code. */
@Composable
fun CreateTeamScreen(navController: NavController, viewModel: CreateTeamViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Remembered with viewModel as the key, so the same handler instances are reused across
    // recompositions and rebuilt only for a different view model.
    val onName = remember(viewModel) { NameChangeReference(viewModel) }
    val onSport = remember(viewModel) { SportChangeReference(viewModel) }
    val onOrganization = remember(viewModel) { OrganizationChangeReference(viewModel) }
    val onToggle = remember(viewModel) { NotificationsToggleReference(viewModel) }
    // GetContent returns null when the user leaves the picker without choosing, and then nothing
    // changes.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.onImagePicked(copyUriToCache(context, uri))
    }
    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            TeamScreenHeader("Create Team", onBack = { navController.popBackStack() })
            // weight(1f) gives the scrolling form the space that is left, keeping the Create
            // button below it.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                TeamTextField("Team Name", state.name, onName)
                TeamTextField("Sport", state.sport, onSport)
                TeamTextField("Organization / School", state.organization, onOrganization)
                TeamSectionHeader("Team image")
                // The remove action passes null to onImagePicked, which is the same call a picked
                // image uses.
                TeamImagePicker(state.imageLocalPath, null, { pickImage.launch("image/*") }, { viewModel.onImagePicked(null) })
                TeamSectionHeader("Team Code")
                TeamCodeBox(state.suggestedCode)
                // An empty onValueChange with enabled = false makes this field a display of the
                // suggested code that cannot be edited here.
                TeamTextField("Team Code", state.suggestedCode, {}, enabled = false, keyboardCapitalization = KeyboardCapitalization.Characters)
                NotificationsToggleRow(state.notificationsEnabled, onToggle)
                state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
            // isCreating shows the loading state, and canCreate decides whether the button is
            // enabled.
            VisualEyesPrimaryButton(
                text = "Create Team",
                onClick = {
                    viewModel.create { team ->
                        navController.navigate(Screen.Team.createRoute(team.id)) { popUpTo(Screen.CreateTeam.route) { inclusive = true } }
                    }
                },
                modifier = Modifier.padding(16.dp),
                isLoading = state.isCreating,
                enabled = state.canCreate,
            )
        }
    }
}
