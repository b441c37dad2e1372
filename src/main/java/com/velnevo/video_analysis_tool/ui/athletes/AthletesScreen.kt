/*
 * Shows the athletes list and a teams list under two tabs, along with the dialogs and toasts for
 * linking athletes. AthletesScreen collects every dialog and toast flag from AthletesViewModel and
 * shows the matching UI, and user actions go back through ViewModel calls such as
 * sendConnectionRequest or hideConnectDialog. AthletesTab reads the same ViewModel for the list,
 * the search query, suggestions and active filters. TeamsTab uses a separate TeamsListViewModel.
 * Incoming connection requests are shown one at a time, and the ones the user has answered or
 * dismissed are hidden locally by id.
 */
package com.velnevo.video_analysis_tool.ui.athletes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.ui.AppTheme
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.components.VisualEyesSearchBar
import com.velnevo.video_analysis_tool.ui.components.VisualEyesToast
import com.velnevo.video_analysis_tool.ui.teams.TeamsListViewModel

/** The athletes list (search, chips, row menu, connect by code, pending requests) and the teams tab. */
@Composable
fun AthletesScreen(navController: NavController) {
    // Created with the screen's back stack entry as owner, so AddAthleteScreen can fetch this same
    // instance by the Athletes route.
    val viewModel: AthletesViewModel = viewModel()
    // rememberSaveable keeps the selected tab across configuration changes.
    var mode by rememberSaveable { mutableStateOf(AthleteListMode.ATHLETES) }
    val showConnectDialog by viewModel.showConnectDialog.collectAsState()
    val dialogState by viewModel.connectionDialogState.collectAsState()
    val showRequestSent by viewModel.showRequestSentDialog.collectAsState()
    val recipient by viewModel.requestSentRecipientName.collectAsState()
    val showSuccess by viewModel.showSuccessToast.collectAsState()
    val successMessage by viewModel.successToastMessage.collectAsState()
    val showError by viewModel.showErrorToast.collectAsState()
    val errorMessage by viewModel.errorToastMessage.collectAsState()
    val pending by viewModel.pendingRequests.collectAsState()
    // This set lives only in remember, not rememberSaveable, so after a configuration change
    // hidden requests can be shown again if the ViewModel still lists them.
    var dismissedRequests by remember { mutableStateOf(setOf<Int>()) }

    val loaded = viewModel.athletes.collectAsState().value.isNotEmpty()
    var everLoaded by remember { mutableStateOf(false) }
    // This is a one-way latch. It turns true the first time the list is non-empty and stays true
    // even if the list later empties. If the athletes list never has an entry, polling never
    // starts.
    if (loaded && !everLoaded) everLoaded = true
    // Pending connection requests are polled while this screen is shown, from the first time the
    // athletes have loaded (each poll looks at the athletes loaded so far).
    DisposableEffect(viewModel, everLoaded) {
        if (everLoaded) viewModel.startPendingRequestPolling()
        // When everLoaded changes from false to true, the old effect is disposed with everLoaded
        // still false, so no stop is issued. A stop happens only on leaving composition after
        // polling has started.
        onDispose { if (everLoaded) viewModel.stopPendingRequestPolling() }
    }

    Scaffold(topBar = AthleteScreenSingletons.topBar) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                // The selected index is the enum ordinal, so the tab order follows the order in
                // which AthleteListMode's entries are declared.
                TabRow(selectedTabIndex = mode.ordinal) {
                    AthleteListMode.entries.forEach { tab ->
                        Tab(
                            selected = mode == tab,
                            onClick = { mode = tab },
                            text = { Text(if (tab == AthleteListMode.ATHLETES) "Athletes" else "Teams") },
                        )
                    }
                }
                when (mode) {
                    AthleteListMode.ATHLETES -> AthletesTab(navController, viewModel)
                    AthleteListMode.TEAMS -> TeamsTab(navController)
                }
            }
            // Both toasts sit at the bottom centre. If both are visible, the error toast is drawn
            // later and so appears on top.
            VisualEyesToast(
                message = successMessage,
                isVisible = showSuccess,
                onDismiss = { viewModel.hideSuccessToast() },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
            VisualEyesToast(
                message = errorMessage,
                isVisible = showError,
                onDismiss = { viewModel.hideErrorToast() },
                modifier = Modifier.align(Alignment.BottomCenter),
                backgroundColor = MaterialTheme.colorScheme.error,
                iconTint = Color.White,
                textColor = Color.White,
            )
        }
    }

    // The dialog stays open after onConfirm; it closes only when the ViewModel's showConnectDialog
    // flow turns false.
    if (showConnectDialog) {
        // The pair action hides the dialog before navigating. The add screen then finds this
        // screen's back stack entry and reuses this ViewModel.
        ConnectAthleteDialog(
            onDismiss = { viewModel.hideConnectDialog() },
            onConfirm = { code -> viewModel.sendConnectionRequest(code) },
            onNavigateToPairAthlete = {
                viewModel.hideConnectDialog()
                navController.navigate(Screen.AddAthleteWithoutVideoSharing.route)
            },
            uiState = dialogState,
        )
    }
    if (showRequestSent) {
        // Both the dismiss request and the OK button call hideRequestSentDialog, and the recipient
        // name comes from the ViewModel's flow.
        AlertDialog(
            onDismissRequest = { viewModel.hideRequestSentDialog() },
            title = { Text("Request sent") },
            text = { Text("Your connection request was sent to $recipient.") },
            confirmButton = { TextButton(onClick = { viewModel.hideRequestSentDialog() }) { Text("OK") } },
        )
    }
    // Only the first request not yet hidden is shown. Answering, declining or dismissing it adds
    // its id to dismissedRequests, and the next request then appears. Dismissing only hides the
    // request here; the ViewModel is not told.
    pending.firstOrNull { it.id !in dismissedRequests }?.let { request ->
        ConfirmLinkCodeDialog(
            coachDisplayName = request.name,
            coachEmail = null,
            onConfirm = {
                dismissedRequests = dismissedRequests + request.id
                viewModel.acceptConnectionRequest(request)
            },
            onDecline = {
                dismissedRequests = dismissedRequests + request.id
                viewModel.declineConnectionRequest(request)
            },
            onDismiss = { dismissedRequests = dismissedRequests + request.id },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AthletesTab(navController: NavController, viewModel: AthletesViewModel) {
    val athletes by viewModel.athletes.collectAsState()
    val query by viewModel.searchQuery.collectAsState()
    val suggestions by viewModel.searchSuggestions.collectAsState()
    val filters by viewModel.activeFilters.collectAsState()

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Passing null rather than an empty lambda when there are no filters or suggestions
            // lets the search bar leave out those slots entirely.
            VisualEyesSearchBar(
                value = query,
                onValueChange = { viewModel.updateSearchQuery(it) },
                placeholder = "Search athletes, sports, teams",
                modifier = Modifier.weight(1f),
                activeFilters = if (filters.isEmpty()) null else {
                    {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            filters.forEach { filter ->
                                InputChip(
                                    selected = true,
                                    onClick = { viewModel.removeFilter(filter) },
                                    label = { Text(filter.name) },
                                    trailingIcon = AthleteScreenSingletons.removeFilterIcon,
                                )
                            }
                        }
                    }
                },
                suggestions = if (suggestions.isEmpty()) null else {
                    {
                        Column {
                            suggestions.forEach { suggestion ->
                                Text(
                                    "${suggestion.name} · ${suggestion.type.name.lowercase()} (${suggestion.videoCount})",
                                    modifier = Modifier.fillMaxWidth()
                                        .clickable { viewModel.addFilter(suggestion) }
                                        .padding(vertical = 8.dp),
                                )
                            }
                        }
                    }
                },
            )
            // This icon and the bottom button both open the same connect dialog.
            IconButton(onClick = { viewModel.showConnectDialog() }, content = AthleteScreenSingletons.addAthleteIcon)
        }
        LazyColumn(Modifier.weight(1f)) {
            // Keying on the athlete id keeps each row's menu state attached to the right athlete
            // when the list reorders or filters change.
            items(athletes, key = { it.id }) { athlete ->
                val seeVideos = {
                    navController.navigate(
                        Screen.VideoList.createRoute("athlete", athlete.cloudUuid ?: athlete.id.toString(), athlete.name)
                    )
                }
                AthleteItem(
                    athlete = athlete,
                    onShowDetails = seeVideos,
                    onSeeAllVideos = seeVideos,
                    onUpdateAthlete = { navController.navigate(Screen.EditAthlete.createRoute(athlete.id)) },
                    onDeleteAthlete = { viewModel.removeAthlete(athlete) },
                    onRemoveAthlete = { viewModel.removeAthlete(athlete) },
                )
            }
        }
        Button(
            onClick = { viewModel.showConnectDialog() },
            colors = ButtonDefaults.buttonColors(containerColor = AppTheme.colors.primaryButton, contentColor = Color.White),
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            content = AthleteScreenSingletons.createButtonText,
        )
    }
}

/** One athlete row: name, sport and team, link status, and a menu to see videos, edit or delete/remove. */
@Composable
fun AthleteItem(
    athlete: Athlete,
    onShowDetails: () -> Unit,
    onSeeAllVideos: () -> Unit,
    onUpdateAthlete: () -> Unit,
    onDeleteAthlete: () -> Unit,
    onRemoveAthlete: () -> Unit,
) {
    var menuOpen by remember { mutableStateOf(false) }
    // An athlete counts as linked whenever userId is non-empty, regardless of linkCode.
    val linked = athlete.userId.isNotEmpty()
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onShowDetails).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AthleteScreenSingletons.athleteIcon()
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(athlete.name, style = MaterialTheme.typography.bodyLarge)
            // Only non-blank values are joined. For example, sport "Rugby" with a blank team gives
            // "Rugby", and both blank gives an empty string, so the line is left out.
            val details = listOf(athlete.sport, athlete.team).filter { it.isNotBlank() }.joinToString(" · ")
            if (details.isNotEmpty()) Text(details, style = MaterialTheme.typography.bodySmall, color = AppTheme.colors.pending)
            // Linked wins over pending. An unlinked athlete with a blank linkCode shows no status
            // line at all.
            when {
                linked -> Text("Linked", style = MaterialTheme.typography.labelSmall, color = AppTheme.colors.linked)
                athlete.linkCode.isNotBlank() -> Text("Pending", style = MaterialTheme.typography.labelSmall, color = AppTheme.colors.pending)
            }
        }
        Box {
            IconButton(onClick = { menuOpen = true }, content = AthleteScreenSingletons.moreOptionsIcon)
            // Each item closes the menu before running its callback, so navigation or removal
            // never leaves the menu expanded.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(
                    text = AthleteScreenSingletons.seeAllVideosText,
                    onClick = { menuOpen = false; onSeeAllVideos() },
                )
                DropdownMenuItem(
                    text = AthleteScreenSingletons.editText,
                    leadingIcon = AthleteScreenSingletons.editIcon,
                    onClick = { menuOpen = false; onUpdateAthlete() },
                )
                DropdownMenuItem(
                    text = AthleteScreenSingletons.deleteText,
                    leadingIcon = AthleteScreenSingletons.deleteIcon,
                    onClick = {
                        menuOpen = false
                        // A linked athlete is removed from the list; an unlinked one is deleted.
                        if (linked) onRemoveAthlete() else onDeleteAthlete()
                    },
                )
            }
        }
    }
}

@Composable
private fun TeamsTab(navController: NavController) {
    // viewModel() here uses the same owner as the parent screen, so the teams state survives
    // switching tabs.
    val teamsViewModel: TeamsListViewModel = viewModel()
    val state by teamsViewModel.uiState.collectAsState()
    // Switching back to the Teams tab re-enters composition and runs this effect again; whether it
    // reloads is decided by loadIfNeeded.
    LaunchedEffect(teamsViewModel) { teamsViewModel.loadIfNeeded() }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        VisualEyesSearchBar(
            value = state.searchText,
            onValueChange = { teamsViewModel.onSearchChange(it) },
            placeholder = "Search teams",
            modifier = Modifier.fillMaxWidth(),
        )
        // The error shows as plain text above the list, and tapping it calls dismissError.
        state.errorMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.clickable { teamsViewModel.dismissError() })
        }
        // The loading line is shown above the list, and the list is still drawn from filteredTeams
        // while loading.
        if (state.isLoading) Text("Loading teams…", modifier = Modifier.padding(vertical = 8.dp))
        LazyColumn(Modifier.weight(1f)) {
            items(state.filteredTeams, key = { it.id }) { team ->
                Column(
                    Modifier.fillMaxWidth()
                        .clickable { navController.navigate(Screen.Team.createRoute(team.id)) }
                        .padding(vertical = 12.dp)
                ) {
                    Text(team.name, style = MaterialTheme.typography.bodyLarge)
                    // The sport line is shown only when sport is non-null and not blank.
                    team.sport?.takeIf { it.isNotBlank() }?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = AppTheme.colors.pending)
                    }
                }
            }
        }
        // Join opens the join screen and Create opens the create screen; each button takes half
        // the row width.
        Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = { navController.navigate(Screen.JoinTeam.route) }, modifier = Modifier.weight(1f)) {
                Text("Join team")
            }
            Button(
                onClick = { navController.navigate(Screen.CreateTeam.route) },
                colors = ButtonDefaults.buttonColors(containerColor = AppTheme.colors.primaryButton, contentColor = Color.White),
                modifier = Modifier.weight(1f),
            ) { Text("Create team") }
        }
    }
}
