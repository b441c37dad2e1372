/*
 * Shows one team member with their role options, a remove action, and an overflow menu to block,
 * unblock or report them. TeamMemberDetailViewModel is started for the team and user, and it owns
 * the member, the role selection and the request flags. The screen keeps only which menu or dialog
 * is open and the report choices. Block and remove pass through a confirmation dialog first, while
 * unblock runs at once. Errors show once as a toast and are then dismissed.
 */
package com.velnevo.video_analysis_tool.ui.teams

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.supabase.ReportReason
import com.velnevo.video_analysis_tool.supabase.TeamRole
import com.velnevo.video_analysis_tool.ui.components.CachedProfileAvatar
import com.velnevo.video_analysis_tool.ui.components.VisualEyesPrimaryButton

/** One member: role (admins), remove from team, block/unblock and report. */
@Composable
fun TeamMemberDetailScreen(navController: NavController, teamId: String, userId: String, viewModel: TeamMemberDetailViewModel = viewModel()) {
    // Keyed on both ids, so initialize runs again only if the screen is shown for another team or
    // user.
    LaunchedEffect(teamId, userId) { viewModel.initialize(teamId, userId) }
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // These flags use remember, not rememberSaveable, so an open menu or dialog resets if the
    // screen is recreated, for example on rotation.
    var menu by remember { mutableStateOf(false) }
    var confirmRemove by remember { mutableStateOf(false) }
    var confirmBlock by remember { mutableStateOf(false) }
    // reportReason is not cleared when the report dialog closes, so reopening the dialog shows the
    // last reason picked.
    var reportReason by remember { mutableStateOf<ReportReason?>(null) }
    var showReport by remember { mutableStateOf(false) }
    LaunchedEffect(state.errorMessage) {
        state.errorMessage?.let { MyApplication.toast(context, it); viewModel.dismissError() }
    }
    // Editing the role and removing the member need the team to grant canManage and the shown
    // member not to be the owner row. A null team counts as not allowed.
    val canManage = state.team?.canManage == true && !state.isOwnerRow
    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            TeamScreenHeader("Member", onBack = { navController.popBackStack() }) {
                IconButton(onClick = { menu = true }) { TeamMemberDetailScreenSingletons.moreIcon() }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(text = { Text(if (state.isBlocked) "Unblock" else "Block") },
                        leadingIcon = TeamMemberDetailScreenSingletons.blockIcon,
                        onClick = { menu = false; if (state.isBlocked) viewModel.toggleBlock() else confirmBlock = true })
                    DropdownMenuItem(text = TeamMemberDetailScreenSingletons.reportLabel,
                        leadingIcon = TeamMemberDetailScreenSingletons.reportIcon,
                        onClick = { menu = false; showReport = true })
                }
            }
            // Until the member loads, only the header and its menu are shown. return@Column leaves
            // the outer Column's content early.
            val member = state.member ?: return@Column
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CachedProfileAvatar(imagePath = member.profilePicture.orEmpty(), username = member.name, size = 64.dp)
                    Column(Modifier.padding(start = 12.dp)) {
                        Text(member.name, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        if (member.profileSubtitle.isNotEmpty()) Text(member.profileSubtitle)
                    }
                }
                TeamSectionHeader("Role")
                // Every role is listed. Without canManage the rows and radio buttons are disabled,
                // so they show the current selection but cannot change it.
                TeamRole.entries.forEach { role ->
                    Row(Modifier.fillMaxWidth().clickable(enabled = canManage) { viewModel.selectRole(role) }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = state.selectedRole == role, onClick = { viewModel.selectRole(role) }, enabled = canManage)
                        Column { Text(role.displayName, fontWeight = FontWeight.SemiBold); Text(role.summary, fontSize = 13.sp) }
                    }
                }
                if (canManage) {
                    // saveRole is given an empty callback, so the screen stays open after saving.
                    // canSave from the state decides whether the button is enabled.
                    VisualEyesPrimaryButton(text = "Save Role", onClick = { viewModel.saveRole {} }, isLoading = state.isSaving, enabled = state.canSave)
                    TextButton(onClick = { confirmRemove = true }, enabled = !state.isRemoving) { Text("Remove from team", color = MaterialTheme.colorScheme.error) }
                }
            }
        }
    }
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = { TextButton(onClick = { confirmRemove = false; viewModel.removeFromTeam { navController.popBackStack() } }, content = TeamMemberDetailScreenSingletons.removeConfirmLabel) },
            dismissButton = { TextButton(onClick = { confirmRemove = false }, content = TeamMemberDetailScreenSingletons.removeCancelLabel) },
            title = TeamMemberDetailScreenSingletons.removeDialogTitle,
        )
    }
    if (confirmBlock) {
        AlertDialog(
            onDismissRequest = { confirmBlock = false },
            confirmButton = { TextButton(onClick = { confirmBlock = false; viewModel.toggleBlock() }, content = TeamMemberDetailScreenSingletons.blockConfirmLabel) },
            dismissButton = { TextButton(onClick = { confirmBlock = false }, content = TeamMemberDetailScreenSingletons.blockCancelLabel) },
            title = { Text("Block ${state.member?.name.orEmpty()}?") },
            text = TeamMemberDetailScreenSingletons.blockDialogText,
        )
    }
    if (showReport) {
        // This is keyed on reportReason, so picking a reason resets Also block to that reason's
        // defaultsToBlocking, and with no reason it starts unchecked. A manual tick is lost when
        // the reason changes.
        var alsoBlock by remember(reportReason) { mutableStateOf(reportReason?.defaultsToBlocking == true) }
        AlertDialog(
            onDismissRequest = { showReport = false },
            title = { Text("Report ${state.member?.name.orEmpty()}") },
            text = {
                Column {
                    ReportReason.entries.forEach { reason ->
                        Row(Modifier.clickable { reportReason = reason }, verticalAlignment = Alignment.CenterVertically) {
                            // The row and its radio button both set the same reason, so tapping
                            // anywhere on the row picks it.
                            RadioButton(selected = reportReason == reason, onClick = { reportReason = reason }); Text(reason.title)
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(alsoBlock, { alsoBlock = it }); Text("Also block") }
                }
            },
            confirmButton = {
                TextButton(enabled = reportReason != null, onClick = {
                    showReport = false
                    reportReason?.let { viewModel.reportMember(it, null, alsoBlock) }
                }) { Text("Report") }
            },
            dismissButton = { TextButton(onClick = { showReport = false }) { Text("Cancel") } },
        )
    }
}
