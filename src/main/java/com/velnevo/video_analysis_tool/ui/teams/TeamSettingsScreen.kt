/*
 * Renders a team's settings from the view model's uiState and forwards every edit, toggle and
 * button press back to the view model, which owns the data, the permission flags (canEdit,
 * canDelete, canLeave) and the busy flags. The screen keeps only the two confirmation-dialog flags
 * itself. The view model is initialized once with teamId when the screen enters composition, and
 * any errorMessage it sets is shown as a toast and then cleared. Delete and leave both go through
 * a confirmation dialog, then pass a callback that returns to the Athletes route through
 * backToTeamsList. Saving passes a callback that pops this screen.
 */
package com.velnevo.video_analysis_tool.ui.teams

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.ui.AppTheme
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.components.VisualEyesPrimaryButton

/**
 * Team Settings screen. Loads team data, allows editing name/sport/organization/image/code and
 * notifications, and lets the user delete or leave the team.
 */
@Composable
fun TeamSettingsScreen(
    navController: NavController,
    teamId: String,
    viewModel: TeamSettingsViewModel = viewModel()
) {
    // Keyed on Unit, so initialize runs once each time the screen enters composition, not on
    // recomposition; a different teamId passed while the screen stays composed would not restart
    // it.
    LaunchedEffect(Unit) { viewModel.initialize(teamId) }
    // Each new uiState value triggers recomposition, so all fields, buttons and spinners below
    // always reflect the view model's latest state.
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // The dialog flags live only in this composition and are not saved across configuration
    // changes, unlike the view model state.
    var showDeleteDialog by remember { mutableStateOf(false) }
    var showLeaveDialog by remember { mutableStateOf(false) }

    // Keyed on errorMessage, so the effect restarts whenever the message changes. Calling
    // dismissError afterwards sets the key back to null, so a repeat of the same text later (for
    // example "Network error" -> null -> "Network error") still produces a new toast.
    LaunchedEffect(state.errorMessage) {
        state.errorMessage?.let {
            MyApplication.toast(context, it)
            viewModel.dismissError()
        }
    }

    // GetContent yields null when the picker is cancelled, and that case is ignored. A chosen uri
    // is passed through copyUriToCache before it reaches the view model, so the view model
    // receives the helper's result and not the content uri.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.onImagePicked(copyUriToCache(context, uri))
    }

    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The trailing lambda fills the header's action slot, and the leave icon is added only
            // for users allowed to leave.
            TeamScreenHeader(title = "Team Settings", onBack = { navController.popBackStack() }) {
                if (state.canLeave) {
                    IconButton(onClick = { showLeaveDialog = true }) {
                        LeaveIcon()
                    }
                }
            }

            // weight(1f) gives the scrolling form all height left over after the header and bottom
            // actions, so Save and Delete/Leave stay pinned below the scrolled content.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                TeamSectionHeader("Team Details")
                // When canEdit is false, the text fields are rendered disabled, so the screen
                // becomes view-only for these details.
                TeamTextField(
                    label = "Team Name",
                    value = state.name,
                    onValueChange = { viewModel.onNameChange(it) },
                    enabled = state.canEdit
                )
                TeamTextField(
                    label = "Sport",
                    value = state.sport,
                    onValueChange = { viewModel.onSportChange(it) },
                    enabled = state.canEdit
                )
                TeamTextField(
                    label = "Organization / School",
                    value = state.organization,
                    onValueChange = { viewModel.onOrganizationChange(it) },
                    enabled = state.canEdit
                )

                Spacer(Modifier.height(6.dp))
                TeamSectionHeader("Team image")
                TeamImagePicker(
                    localImagePath = state.newImageLocalPath,
                    existingImagePath = if (state.imageCleared) null else state.existingImagePath,
                    onPick = { if (state.canEdit) pickImage.launch("image/*") },
                    onRemove = { viewModel.onImageCleared() }
                )

                Spacer(Modifier.height(6.dp))
                TeamSectionHeader("Team Code")
                // Shows the saved joinCode; edits go into codeDraft and do not change this box
                // until the view model updates joinCode.
                TeamCodeBox(code = state.joinCode)
                Text(
                    "Athletes can use this code to join your team.",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    fontSize = 13.sp
                )
                // Code editing has two modes: a draft field with Save/Cancel while isEditingCode,
                // otherwise Edit/Regenerate. Both are hidden from users who cannot edit.
                if (state.canEdit) {
                    if (state.isEditingCode) {
                        TeamTextField(
                            label = "Team Code",
                            value = state.codeDraft,
                            onValueChange = { viewModel.onCodeDraftChange(it) },
                            keyboardCapitalization = KeyboardCapitalization.Characters
                        )
                        // Code errors appear inline under the draft, separate from the general
                        // errorMessage toast.
                        state.codeErrorMessage?.let {
                            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // canSaveCode comes from the view model, so validation of the draft
                            // lives there and not in this screen.
                            TextButton(
                                onClick = { viewModel.saveCode() },
                                enabled = state.canSaveCode
                            ) { SaveCodeButtonText() }
                            TextButton(onClick = { viewModel.cancelEditingCode() }) { CancelButtonText() }
                        }
                    } else {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            TextButton(onClick = { viewModel.beginEditingCode() }) { EditCodeButtonText() }
                            // Regenerate is disabled while a code save is in flight, which
                            // prevents a second code request from starting on top of it.
                            TextButton(onClick = { viewModel.regenerateCode() }, enabled = !state.isSavingCode) { RegenerateCodeButtonText() }
                        }
                    }
                }

                Spacer(Modifier.height(8.dp))
                // The notifications toggle is shown regardless of canEdit, so non-editors can
                // still change it.
                NotificationsToggleRow(
                    checked = state.notificationsEnabled,
                    onCheckedChange = { viewModel.onNotificationsToggle(it) }
                )
                Spacer(Modifier.height(8.dp))
            }

            // bottom actions
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // save receives a callback that pops this screen, and the button shows its loading
                // state from isSaving.
                if (state.canEdit) {
                    VisualEyesPrimaryButton(
                        text = "Save Changes",
                        onClick = { viewModel.save { navController.popBackStack() } },
                        isLoading = state.isSaving,
                        enabled = state.canSave
                    )
                }
                // Delete takes precedence: a user who has both canDelete and canLeave sees only
                // Delete Team here, while the header icon still offers leaving.
                if (state.canDelete) {
                    SettingsDestructiveButton(
                        text = "Delete Team",
                        isLoading = state.isDeleting,
                        onClick = { showDeleteDialog = true }
                    )
                } else if (state.canLeave) {
                    SettingsDestructiveButton(
                        text = "Leave Team",
                        isLoading = state.isLeaving,
                        onClick = { showLeaveDialog = true }
                    )
                }
            }
        }
    }

    // The dialogs are drawn outside the Scaffold. The confirm action clears the flag before
    // calling deleteTeam, so the dialog closes at once while the bottom button shows the
    // isDeleting spinner.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = { showDeleteDialog = false; viewModel.deleteTeam { backToTeamsList(navController) } }) {
                    DeleteConfirmButtonText()
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) { DeleteCancelButtonText() }
            },
            title = { DeleteDialogTitle() },
            text = { DeleteDialogText() },
            containerColor = AppTheme.colors.dropdownBackground
        )
    }

    // Reached from either the header icon or the bottom Leave button; confirming closes the dialog
    // and then calls leaveTeam with the same return-to-Athletes callback.
    if (showLeaveDialog) {
        AlertDialog(
            onDismissRequest = { showLeaveDialog = false },
            confirmButton = {
                TextButton(onClick = { showLeaveDialog = false; viewModel.leaveTeam { backToTeamsList(navController) } }) {
                    LeaveConfirmButtonText()
                }
            },
            dismissButton = {
                TextButton(onClick = { showLeaveDialog = false }) { LeaveCancelButtonText() }
            },
            title = { LeaveDialogTitle() },
            text = { LeaveDialogText() },
            containerColor = AppTheme.colors.dropdownBackground
        )
    }
}

/**
 * Pops everything above the Athletes entry, including this screen and anything between, and keeps
 * Athletes itself. If that route is not on the back stack, Athletes is opened above the start
 * destination instead.
 */
private fun backToTeamsList(controller: NavController) {
    // Return to the Teams screen (Athletes composable) and clear the settings entry from the back stack.
    if (!controller.popBackStack(Screen.Athletes.route, inclusive = false, saveState = false)) {
        // Athletes is not on the stack (e.g. opened from a notification): clear the team screens
        // and open it.
        controller.navigate(Screen.Athletes.route) { popUpTo(controller.graph.startDestinationId) }
    }
}

/**
 * Full-width 56dp pill in the theme's error color; the corner radius of 28dp is half the height,
 * so both ends are fully round.
 */
@Composable
private fun SettingsDestructiveButton(text: String, isLoading: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(MaterialTheme.colorScheme.error)
            .clickable(enabled = !isLoading, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // While loading, the label is swapped for a white 24dp-high spinner, keeping the button's
        // size unchanged.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.height(24.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
