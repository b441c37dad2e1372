/*
 * Lays out the settings page from SettingsViewModel state flows and keeps the open or closed state
 * of every sheet and dialog in local remembered variables. Rows only set those variables. The
 * sheets and dialogs composed after the Scaffold read them, call the matching view-model update,
 * and clear them on close. All choice lists share one OptionSheet, described by a title, an option
 * list and a pick callback, so only one can be open at a time. The default tool, connection code,
 * cache clearing and server switch each have their own sheet or dialog. After logout, the screen
 * goes to login once the model raises navigateToLogin.
 */
package com.velnevo.video_analysis_tool.ui.settings

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SheetState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.velnevo.video_analysis_tool.ui.AppTheme
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.utils.DrawingTool
import kotlinx.coroutines.launch

/** Settings: profile and plan, storage, connection code, recording and drawing defaults, cache, notifications, server, logout. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(navController: NavController) {
    // Every value below is collected state, so any emission from the model recomposes the screen
    // with the new value.
    val viewModel: SettingsViewModel = viewModel()
    val context = LocalContext.current
    val user by viewModel.userData.collectAsState()
    val picture by viewModel.profilePicturePath.collectAsState()
    val initials by viewModel.userInitials.collectAsState()
    val plan by viewModel.accountPlanName.collectAsState()
    val usage by viewModel.storageUsage.collectAsState()
    val limit by viewModel.storageLimit.collectAsState()
    val progress by viewModel.storageProgressPercentage.collectAsState()
    val code by viewModel.connectionCode.collectAsState()
    val codeError by viewModel.connectionCodeError.collectAsState()
    val camera by viewModel.cameraOption.collectAsState()
    val resolution by viewModel.resolution.collectAsState()
    val resolutions by viewModel.resolutionOptions.collectAsState()
    val speed by viewModel.videoSpeed.collectAsState()
    val rememberTools by viewModel.rememberDrawingTools.collectAsState()
    val defaultTool by viewModel.defaultTool.collectAsState()
    val cacheDuration by viewModel.videoCacheDuration.collectAsState()
    val clearing by viewModel.isClearingCache.collectAsState()
    val cleared by viewModel.cacheClearCompleted.collectAsState()
    val notifications by viewModel.notificationsEnabled.collectAsState()
    val deniedInSettings by viewModel.isNotificationDeniedInSettings.collectAsState()
    val staging by viewModel.useStagingServer.collectAsState()
    val loggingOut by viewModel.isLoggingOut.collectAsState()
    val navigateToLogin by viewModel.navigateToLogin.collectAsState()

    // Which option sheet is open: its title, options, current value and what a pick does.
    var optionSheet by remember { mutableStateOf<Triple<String, List<String>, (String) -> Unit>?>(null) }
    // When a row opens the sheet, it copies the current value here. OptionSheet compares this
    // string with each option to mark the tick.
    var optionSheetSelected by remember { mutableStateOf("") }
    // True while the default-tool grid sheet is shown; its dismiss callback sets it back to false.
    var showToolSheet by remember { mutableStateOf(false) }
    // Controls whether the connection code dialog is composed.
    var editingCode by remember { mutableStateOf(false) }
    // Holds the code as it was when the dialog opened. The effect inside the dialog branch
    // compares the live code with it and closes the dialog once a save changes the code.
    var codeAtOpen by remember { mutableStateOf<String?>(null) }
    // Set by the Clear cache row; only the confirm button in that dialog starts the clear.
    var confirmClearCache by remember { mutableStateOf(false) }
    // Non-null while a server switch is waiting for confirmation, and holds the position the
    // switch was moved to. Until then the switch keeps showing the model's value.
    var pendingStaging by remember { mutableStateOf<Boolean?>(null) }
    // Becomes true only when toggleNotificationPermission calls the lambda it is given. It stays
    // true for as long as this composition lives.
    var settingsHint by remember { mutableStateOf(false) }

    // Same consume-then-navigate pattern as the profile editor: the flag is reset first, so the
    // rerun with false does nothing.
    LaunchedEffect(navigateToLogin) {
        if (navigateToLogin) {
            viewModel.resetNavigateToLogin()
            navController.navigate(Screen.Login.route) { popUpTo(0) }
        }
    }

    Scaffold(topBar = settingsTopAppBar) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Profile header
            Row(
                Modifier.fillMaxWidth().clickable { navController.navigate(Screen.EditProfile.route) }.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The avatar circle shows the picture when a path is present and the initials
                // otherwise.
                Box(
                    Modifier.size(56.dp).background(AppTheme.colors.primaryButton, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    if (picture != null) {
                        AsyncImage(model = picture, contentDescription = "Profile picture", modifier = Modifier.size(56.dp))
                    } else {
                        Text(initials, color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.size(12.dp))
                Column(Modifier.weight(1f)) {
                    // A null user shows a blank name through orEmpty instead of failing.
                    Text(user?.displayName.orEmpty(), style = MaterialTheme.typography.titleMedium)
                    Text(plan, style = MaterialTheme.typography.bodySmall, color = AppTheme.colors.pending)
                }
            }
            // Storage
            Text("Storage: $usage of $limit GB", style = MaterialTheme.typography.bodyMedium)
            // LinearProgressIndicator treats progress as a fraction from 0 to 1, so the model's
            // value must be on that scale to fill the bar proportionally.
            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())

            SectionTitle("Connection code")
            Row(
                Modifier.fillMaxWidth().border(1.dp, AppTheme.colors.borderDark, RoundedCornerShape(8.dp)).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null code shows as empty text; the copy and share buttons use the same empty
                // fallback.
                Text(code.orEmpty(), modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // The code is captured before the dialog opens, so the close-on-change effect
                // compares against the value seen at opening.
                IconButton(onClick = { codeAtOpen = code; editingCode = true }, content = editCodeIcon)
                // The clipboard is read here in composable scope because CompositionLocals cannot
                // be read inside the click lambda.
                val clipboard = LocalClipboardManager.current
                IconButton(onClick = { clipboard.setText(AnnotatedString(code.orEmpty())) }, content = copyCodeIcon)
                // The chooser intent carries FLAG_ACTIVITY_NEW_TASK, which lets startActivity
                // launch it from a context that is not an Activity.
                IconButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "Connect with me on VisualEyes with my code: ${code.orEmpty()}")
                    context.startActivity(Intent.createChooser(send, "Share code").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }, content = shareCodeIcon)
            }
            // Code errors show under the row only while the dialog is closed; while it is open,
            // the dialog shows them itself.
            codeError?.takeIf { !editingCode }?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            SectionTitle("Recording")
            // Each choice row records the current value for the tick, then sets optionSheet to its
            // title, options and update function. Setting optionSheet to a non-null value is what
            // makes the sheet appear.
            SettingRow("Default camera", camera) {
                optionSheetSelected = camera
                optionSheet = Triple("Default camera", SettingsViewModel.CAMERA_OPTIONS) { v -> viewModel.updateCamera(v) }
            }
            SettingRow("Resolution", resolution) {
                optionSheetSelected = resolution
                // An empty resolution list falls back to a single-entry list holding the current
                // value, so the sheet always has something to show and tick.
                optionSheet = Triple("Resolution", resolutions.ifEmpty { listOf(resolution) }) { v -> viewModel.updateResolution(v) }
            }
            SettingRow("Playback speed", speed) {
                optionSheetSelected = speed
                optionSheet = Triple("Playback speed", SettingsViewModel.VIDEO_SPEED_OPTIONS) { v -> viewModel.updateVideoSpeed(v) }
            }

            SectionTitle("Drawing")
            SwitchRow("Remember drawing tools", rememberTools) { viewModel.toggleRememberDrawingTools(it) }
            // toolOf returns null for a stored name that matches no DrawingTool. The display-name
            // lookup then finds nothing and the raw stored string is shown.
            SettingRow("Default tool", SettingsViewModel.TOOL_DISPLAY_NAMES[toolOf(defaultTool)] ?: defaultTool) { showToolSheet = true }
            // This uses a literal route string rather than a Screen entry, so it must match the
            // route under which the tool colour screen is registered.
            SettingRow("Tool colours", "") { navController.navigate("tool_colors") }

            SectionTitle("Storage")
            SettingRow("Keep videos", cacheDuration) {
                optionSheetSelected = cacheDuration
                optionSheet = Triple("Keep videos", SettingsViewModel.CACHE_DURATION_OPTIONS) { v -> viewModel.updateVideoCacheDuration(v) }
            }
            // Only the label reflects an ongoing clear; the row stays clickable during it.
            SettingRow(if (clearing) "Clearing cache…" else "Clear cache", "") { confirmClearCache = true }
            SettingRow("Deleted videos", "") { navController.navigate(Screen.DeletedVideos.route) }

            SectionTitle("App")
            // The switch shows the model's value. The second lambda is handed to the model, which
            // calls it to reveal the system-settings hint.
            SwitchRow("Notifications", notifications) { viewModel.toggleNotificationPermission(it) { settingsHint = true } }
            // The hint needs both conditions: the model reports the permission blocked in
            // settings, and the model has called the hint callback.
            if (deniedInSettings && settingsHint) {
                Text("Notifications are blocked in system settings.", style = MaterialTheme.typography.bodySmall, color = AppTheme.colors.pending)
            }
            // Flipping the switch only stores the request in pendingStaging; the model is not told
            // until the dialog is confirmed.
            SwitchRow("Use staging server", staging) { pendingStaging = it }
            SettingRow("Appearance", "") { navController.navigate(Screen.Appearance.route) }
            SettingRow("Send feedback", "") { navController.navigate(Screen.Feedback.route) }

            // Disabled while loggingOut is true, so a second tap does not call logout again.
            OutlinedButton(
                onClick = { viewModel.logout() },
                enabled = !loggingOut,
                modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                content = logoutButtonContent,
            )
        }
    }

    // The triple is destructured into the sheet's title, options and pick action. onDismiss sets
    // optionSheet to null, which removes the sheet from composition.
    optionSheet?.let { (title, options, onPick) ->
        OptionSheet(title, options, optionSheetSelected, onPick) { optionSheet = null }
    }
    if (showToolSheet) {
        // The stored name is resolved to an enum for the sheet, or null when it matches none. A
        // pick is saved back as the enum's name, the same form toolOf reads.
        DrawingToolSheet(toolOf(defaultTool), { viewModel.updateDefaultTool(it.name) }) { showToolSheet = false }
    }
    if (editingCode) {
        // current seeds the text field, and error comes from the model, so a rejected code is
        // reported inside the dialog. Dismissing also clears that error, so it does not reappear
        // under the code row.
        ConnectionCodeDialog(
            current = code.orEmpty(),
            error = codeError,
            onSave = { viewModel.updateConnectionCode(it) },
            onDismiss = {
                editingCode = false
                viewModel.clearConnectionCodeError()
            },
        )
        // The dialog closes once a saved code is published.
        LaunchedEffect(code) { if (code != codeAtOpen) editingCode = false }
    }
    // Confirm hides the dialog before clearVideoCache runs. Progress then shows through the Clear
    // cache row label, and completion through the cleared dialog below.
    if (confirmClearCache) {
        AlertDialog(
            onDismissRequest = { confirmClearCache = false },
            title = { Text("Clear cache") },
            text = { Text("Videos older than the keep period that are backed up in the cloud are removed from this device.") },
            confirmButton = { TextButton(onClick = { confirmClearCache = false; viewModel.clearVideoCache(context) }) { Text("Clear") } },
            dismissButton = { TextButton(onClick = { confirmClearCache = false }, content = cancelButtonTextThird) },
        )
    }
    // Both dismiss paths reset the model's completion flag, and the dialog stays up for as long as
    // that flag is true.
    if (cleared) {
        AlertDialog(
            onDismissRequest = { viewModel.resetCacheClearCompleted() },
            text = { Text("Cache cleared.") },
            confirmButton = { TextButton(onClick = { viewModel.resetCacheClearCompleted() }) { Text("OK") } },
        )
    }
    // target is the position the switch was moved to, and the title wording is chosen from it.
    // Only confirm passes it to toggleStagingServer; cancel or an outside tap drops it and leaves
    // the switch as it was.
    pendingStaging?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingStaging = null },
            title = { Text(if (target) "Switch to staging?" else "Switch to production?") },
            text = { Text("You will be signed out and need to log in again.") },
            confirmButton = {
                Button(
                    onClick = { pendingStaging = null; viewModel.toggleStagingServer(target) },
                    colors = ButtonDefaults.buttonColors(containerColor = AppTheme.colors.primaryButton),
                    content = switchButtonText,
                )
            },
            dismissButton = { TextButton(onClick = { pendingStaging = null }, content = cancelButtonTextFourth) },
        )
    }
}

/**
 * Maps a stored name back to its enum by exact, case-sensitive match. Unlike valueOf, an unknown
 * name gives null instead of throwing.
 */
private fun toolOf(name: String): DrawingTool? = DrawingTool.entries.firstOrNull { it.name == name }

@Composable
private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.labelLarge, color = AppTheme.colors.pending, modifier = Modifier.padding(top = 12.dp))
}

/**
 * Navigation rows pass an empty value, leaving just the label on the left.
 */
@Composable
private fun SettingRow(label: String, value: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp)) {
        Text(label, modifier = Modifier.weight(1f))
        Text(value, color = AppTheme.colors.pending)
    }
}

/**
 * Stateless: checked comes from the caller and onChange only reports the requested state, so the
 * switch moves only when the caller's state changes.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * A generic single-choice sheet, where the option equal to selected is bolded and ticked. The item
 * key, content type and click handler are built by helper functions that receive the options,
 * scope, sheet state and callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OptionSheet(title: String, options: List<String>, selected: String, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    // skipPartiallyExpanded makes the sheet open at full height rather than stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Gives the click handler a coroutine scope tied to this sheet's composition. That scope is
    // cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = AppTheme.colors.bottomSheetBackground) {
        // The header receives this sheet's own state and dismiss callback, so its close button
        // acts on this sheet.
        SheetHeader(title, closeIconSecond, sheetState, onDismiss)
        LazyColumn(Modifier.padding(bottom = 24.dp)) {
            items(
                options.size,
                key = SettingsOptionKeyFunction({ _, option -> option }, options),
                contentType = SettingsOptionContentTypeFunction(options),
            ) { index ->
                val option = options[index]
                Row(
                    Modifier.fillMaxWidth()
                        .clickable(onClick = SettingsOptionClick(onPick, option, scope, sheetState, onDismiss))
                        .padding(horizontal = 16.dp, vertical = 14.dp)
                ) {
                    // Selection uses string equality, so selected must match an option exactly to
                    // be marked.
                    Text(option, modifier = Modifier.weight(1f), fontWeight = if (option == selected) FontWeight.Bold else FontWeight.Normal)
                    if (option == selected) Text("✓", color = AppTheme.colors.linked)
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SheetHeader(title: String, closeIcon: @Composable () -> Unit, sheetState: SheetState, onDismiss: () -> Unit) {
    // Launches the close handler from a scope owned by the header, separate from the sheet's own
    // scope.
    val scope = rememberCoroutineScope()
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        IconButton(onClick = { scope.launch { hideSettingsSheet(sheetState, onDismiss) } }, content = closeIcon)
    }
}

/**
 * The default-tool picker shows the tools in DRAWING_TOOLS as a four-column grid, with a close
 * button in its title row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DrawingToolSheet(selected: DrawingTool?, onToolSelected: (DrawingTool) -> Unit, onDismiss: () -> Unit) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val tools = SettingsViewModel.DRAWING_TOOLS
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = AppTheme.colors.bottomSheetBackground) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Default tool", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            IconButton(onClick = { scope.launch { hideDrawingToolsSheet(sheetState, onDismiss) } }, content = closeIconDialog)
        }
        // The cell content is built once outside the grid and invoked per index. It receives the
        // tools, icons, current selection, pick callback, scope, sheet state and dismiss callback.
        val content = DrawingToolItemContent(tools, SettingsViewModel.TOOL_ICONS, selected, onToolSelected, scope, sheetState, onDismiss)
        // GridCells.Fixed(4) gives four equal columns; for example, 10 tools fill rows of 4, 4 and
        // 2, and every item spans one cell.
        LazyVerticalGrid(columns = GridCells.Fixed(4), modifier = Modifier.padding(16.dp)) {
            items(
                tools.size,
                key = DrawingToolKeyFunction({ _, tool -> tool.name }, tools),
                span = DrawingToolSpanFunction({ _, _, _ -> GridItemSpan(1) }, tools),
                contentType = DrawingToolContentTypeFunction(tools),
            ) { index -> content(this, index) }
        }
    }
}

/**
 * Edits the code locally and passes it to onSave. Closing after a save is left to the caller,
 * which watches for the published code to change.
 */
@Composable
private fun ConnectionCodeDialog(current: String, error: String?, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    // The text state is keyed on current, so if the published code changes while the dialog is
    // open, the field resets to it.
    var text by remember(current) { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Edit connection code", modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss, content = closeIconThird)
            }
        },
        text = {
            Column {
                // Each change is stored upper-cased; for example, typing ab1 yields AB1.
                OutlinedTextField(text, { text = it.uppercase() }, singleLine = true, isError = error != null)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            Button(
                onClick = { onSave(text) },
                colors = ButtonDefaults.buttonColors(containerColor = AppTheme.colors.primaryButton),
                content = saveButtonText,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = cancelButtonTextSecond) },
    )
}
