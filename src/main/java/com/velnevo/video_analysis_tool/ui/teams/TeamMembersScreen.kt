/*
 * Shows one team's members and the tools to manage them. The view model's uiState drives
 * everything the screen draws. Taps are sent back as view model calls: search, role filter, add,
 * invite. Whether the add and invite bottom sheets are open is kept in local state. The team card,
 * the pending-requests button and the manager actions all appear only once a team has loaded, and
 * the manager pieces also need `canManage`. The member list is the view model's filtered list.
 */
package com.velnevo.video_analysis_tool.ui.teams

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.supabase.TeamMember
import com.velnevo.video_analysis_tool.supabase.TeamRole
import com.velnevo.video_analysis_tool.ui.AppTheme
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.components.CachedProfileAvatar
import com.velnevo.video_analysis_tool.ui.components.VisualEyesPrimaryButton
import com.velnevo.video_analysis_tool.ui.components.VisualEyesSearchBar

/**
 * Builds the header, team card, member count, search bar, role chips and member list in one
 * LazyColumn. The two sheets are drawn after the Scaffold, so they can open over the whole screen.
 * By default the view model comes from `viewModel()`, which scopes it to the current
 * ViewModelStoreOwner, usually the navigation back-stack entry.
 */
@Composable
fun TeamMembersScreen(
    navController: NavController,
    teamId: String,
    viewModel: TeamMembersViewModel = viewModel(),
) {
    // `collectAsState` recomposes the screen on each new uiState emission, so every read of
    // `state` below sees the same snapshot.
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // `remember` keeps these flags across recompositions but not across configuration changes, so
    // an open sheet closes on rotation.
    var showAddSheet by remember { mutableStateOf(false) }
    var showInviteSheet by remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once when the screen enters composition. A different `teamId`
    // passed to the same live composition does not run it again.
    LaunchedEffect(Unit) { viewModel.initialize(teamId) }

    // Runs on every ON_RESUME, including the return from PendingRequests or Chat, so counts and
    // members refresh after those screens. The API requires `onPauseOrDispose`; it is empty here
    // because reload leaves nothing to undo.
    LifecycleResumeEffect(Unit) {
        viewModel.reload()
        onPauseOrDispose { }
    }

    // The effect restarts whenever the message changes. A non-null message is toasted once, then
    // `dismissError` is called so the view model can clear it.
    LaunchedEffect(state.errorMessage) {
        state.errorMessage?.let {
            MyApplication.toast(context, it)
            viewModel.dismissError()
        }
    }

    // Copying the team into a local val lets the null checks below smart-cast. It also keeps every
    // section on the same team object within one composition.
    val team = state.team

    Scaffold(modifier = Modifier, containerColor = MaterialTheme.colorScheme.background) { innerPadding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(innerPadding), contentPadding = PaddingValues(bottom = 24.dp)) {
            // Header
            item {
                IconButton(
                    onClick = { navController.popBackStack() },
                    modifier = Modifier.padding(start = 8.dp, top = 8.dp),
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
                Text(
                    "Members",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.headlineLarge.copy(fontStyle = FontStyle.Normal),
                )
            }

            // The team card and the pending-requests button need team data, so they are left out
            // until the team loads.
            if (team != null) {
                item {
                    Column(
                        modifier = Modifier
                            .padding(horizontal = 16.dp, vertical = 16.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(AppTheme.colors.dropdownBackground)
                            .padding(18.dp),
                    ) {
                        Text(team.name, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                        Spacer(Modifier.height(12.dp))
                        Text("Team code", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                        Spacer(Modifier.height(8.dp))
                        TeamCodeBox(code = team.joinCode)
                    }
                }

                // The loaded requests list wins whenever it has entries, and the team's stored
                // count is the fallback. Example: requests empty and `pendingRequestCount` 3 shows
                // 3. Two loaded requests show 2, even if the stored count says 3.
                val requestCount = if (state.requests.isNotEmpty()) state.requests.size else team.pendingRequestCount
                // The button needs both manage rights and at least one request, so a count of 0
                // hides it.
                if (team.canManage && requestCount > 0) {
                    item {
                        Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                            VisualEyesPrimaryButton(
                                text = "See Pending Requests \u00B7 $requestCount",
                                onClick = { navController.navigate(Screen.PendingRequests.createRoute(teamId)) },
                            )
                        }
                    }
                }
            }

            // Members header
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 16.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Shows the team's total member count, not the filtered list size.
                    // `state.members.size` is used only while no team is loaded.
                    Text(
                        "Members \u00B7 ${team?.memberCount ?: state.members.size}",
                        modifier = Modifier.weight(1f),
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    // Invite and Add open their sheets only for managers. A null team shows
                    // neither.
                    if (team != null && team.canManage) {
                        TextButton(onClick = { showInviteSheet = true }) { Text("Invite") }
                        TextButton(onClick = { showAddSheet = true }) { Text("Add") }
                    }
                }
            }

            // Search
            item {
                // Each keystroke goes to the view model, which produces `filteredMembers` from the
                // search text and the role filter.
                VisualEyesSearchBar(
                    value = state.searchText,
                    onValueChange = viewModel::onSearchChange,
                    placeholder = "Search by name...",
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }

            // Role filter pill row
            item {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One chip per TeamRoleFilter entry, in declaration order. A chip is selected
                    // when it equals the current filter, so exactly one is highlighted.
                    TeamRoleFilter.entries.forEach { filter ->
                        val selected = state.roleFilter == filter
                        RoleFilterChip(
                            label = filter.label,
                            selected = selected,
                            onClick = { viewModel.onRoleFilterChange(filter) },
                        )
                    }
                }
            }

            // Reading the list once keeps the count, the keys and the item lambda on the same list
            // for this pass.
            val filteredMembers = state.filteredMembers
            val memberItem = TeamMemberItem(filteredMembers, team, navController, teamId)
            // `this` is the LazyItemScope handed to the item factory. Keying by userId keeps rows
            // stable while filtering, and LazyColumn requires the ids to be unique.
            items(filteredMembers.size, key = { filteredMembers[it].userId }) { memberItem(this, it) }
        }
    }

    // Both sheets are offered `athletesAvailableToAdd`. This sheet stays open across several adds
    // and closes only through `onDismiss`.
    if (showAddSheet && team != null) {
        AddAthletesToTeamSheet(
            teamName = team.name,
            candidates = state.athletesAvailableToAdd,
            onDismiss = { showAddSheet = false },
            onAdd = { athlete -> viewModel.addMember(athlete.userId) },
        )
    }

    if (showInviteSheet && team != null) {
        // The sheet is closed before the invite starts. The Chat screen opens only when
        // `inviteToTeam` calls back with a conversation id.
        InviteToTeamSheet(
            teamName = team.name,
            candidates = state.athletesAvailableToAdd,
            onDismiss = { showInviteSheet = false },
            onInvite = { athlete ->
                showInviteSheet = false
                viewModel.inviteToTeam(athlete) { conversationId ->
                    navController.navigate(Screen.Chat.createRoute(conversationId))
                }
            },
        )
    }
}

/**
 * Lists candidate athletes, and each tap adds one to the team. `addedIds` records the rows tapped
 * while this sheet is composed. It starts empty each time the sheet opens, because closing removes
 * it from composition. `skipPartiallyExpanded` makes the sheet open fully expanded.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddAthletesToTeamSheet(
    teamName: String,
    candidates: List<Athlete>,
    onDismiss: () -> Unit,
    onAdd: (Athlete) -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var addedIds by remember { mutableStateOf(setOf<String>()) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = AppTheme.colors.bottomSheetBackground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        ) {
            Text(
                text = "Add to $teamName",
                modifier = Modifier.padding(vertical = 8.dp),
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
            )

            // With no candidates, an explanation replaces the list.
            if (candidates.isEmpty()) {
                Text(
                    text = "Everyone you're connected to is already on this team. Connect more athletes to add them here.",
                    modifier = Modifier.padding(vertical = 16.dp),
                    fontSize = 15.sp,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                )
            } else {
                // Not lazy, so every candidate row is composed. The column is capped at 420dp and
                // scrolls past that.
                Column(
                    modifier = Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    for (athlete in candidates) {
                        val isAdded = addedIds.contains(athlete.userId)
                        // Blank fields are dropped before joining with a middle dot. Example:
                        // sport "Soccer" with a blank team gives "Soccer". If both are blank the
                        // result is empty, and no subtitle is drawn.
                        val subtitle = listOf(athlete.sport, athlete.team)
                            .filter { it.isNotBlank() }
                            .joinToString(" \u00B7 ")
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !isAdded) {
                                    // A row is marked added as soon as `onAdd` returns, because no
                                    // result comes back here. Once marked, the row's `clickable`
                                    // is disabled, so a second tap cannot add the same athlete
                                    // again in this sheet session.
                                    onAdd(athlete)
                                    addedIds = addedIds + athlete.userId
                                }
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            com.velnevo.video_analysis_tool.ui.components.CachedProfileAvatar(
                                imagePath = athlete.profilePicture,
                                username = athlete.name,
                                size = 40.dp,
                            )
                            Spacer(modifier = Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = athlete.name,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    color = MaterialTheme.colorScheme.onSurface,
                                )
                                if (subtitle.isNotEmpty()) {
                                    Text(
                                        text = subtitle,
                                        fontSize = 13.sp,
                                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                    )
                                }
                            }
                            // A check icon marks athletes added in this session, and a plus icon
                            // marks the rest.
                            Icon(
                                imageVector = if (isAdded) Icons.Filled.Check else Icons.Filled.Add,
                                contentDescription = if (isAdded) "Added" else "Add",
                                modifier = Modifier.size(24.dp),
                                tint = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Same layout as the add sheet, but a tap invites instead of adds. It keeps no per-row state,
 * because the caller closes the sheet on the first invite.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun InviteToTeamSheet(
    teamName: String,
    candidates: List<Athlete>,
    onDismiss: () -> Unit,
    onInvite: (Athlete) -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = AppTheme.colors.bottomSheetBackground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        ) {
            Text(
                text = "Invite to $teamName",
                modifier = Modifier.padding(vertical = 8.dp),
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
            )

            // The empty state explains who would appear here, since candidates are connected
            // athletes not already on the team.
            if (candidates.isEmpty()) {
                Text(
                    text = "No one to invite",
                    modifier = Modifier.padding(top = 12.dp),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    text = "Connected athletes who aren't already on the team will appear here.",
                    modifier = Modifier.padding(top = 6.dp, bottom = 16.dp),
                    fontSize = 15.sp,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                )
            } else {
                Column(
                    modifier = Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    for (athlete in candidates) {
                        val subtitle = listOf(athlete.sport, athlete.team)
                            .filter { it.isNotBlank() }
                            .joinToString(" \u00B7 ")
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onInvite(athlete) }
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            com.velnevo.video_analysis_tool.ui.components.CachedProfileAvatar(
                                imagePath = athlete.profilePicture,
                                username = athlete.name,
                                size = 40.dp,
                            )
                            Spacer(modifier = Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = athlete.name,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    color = MaterialTheme.colorScheme.onSurface,
                                )
                                if (subtitle.isNotEmpty()) {
                                    Text(
                                        text = subtitle,
                                        fontSize = 13.sp,
                                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                    )
                                }
                            }
                            Icon(
                                imageVector = Icons.Outlined.Groups,
                                contentDescription = "Invite",
                                modifier = Modifier.size(22.dp),
                                tint = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One member line: avatar, name, optional subtitle, a role chip for non-MEMBER roles and an
 * optional manage button. The whole row is the only click target. The "more" circle has no handler
 * of its own, so tapping it runs the row's `onClick`.
 */
@Composable
internal fun MemberRow(member: TeamMember, showManage: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CachedProfileAvatar(imagePath = member.profilePicture ?: "", username = member.name, size = 48.dp)
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(member.name, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
            // The subtitle line is skipped when empty, so single-line rows stay vertically
            // centred.
            if (member.profileSubtitle.isNotEmpty()) {
                Text(member.profileSubtitle, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
            }
        }
        // Plain members get no chip. The spacer is added only with a chip, which keeps the gap
        // before the manage button.
        if (member.role != TeamRole.MEMBER) {
            TeamRoleChip(member.role)
            Spacer(Modifier.width(8.dp))
        }
        // The 36dp circle is decoration only. The click itself comes from the row's `clickable`.
        if (showManage) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(50))
                    .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.MoreHoriz, contentDescription = "Manage member", modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurface)
            }
        }
    }
}

/**
 * Pill-shaped filter chip. When selected it is filled with primary and shows white text; otherwise
 * it is transparent with a `borderDark` outline and `onSurface` text.
 */
@Composable
private fun RoleFilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val bg = if (selected) MaterialTheme.colorScheme.primary else Color.Transparent
    val border = if (selected) MaterialTheme.colorScheme.primary else AppTheme.colors.borderDark
    val content = if (selected) Color.White else MaterialTheme.colorScheme.onSurface
    // `RoundedCornerShape(50)` means 50 percent corners, which gives fully round ends. The clip
    // comes before the background and clickable, so the fill and the ripple stay inside the pill.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .border(width = 1.dp, color = border, shape = RoundedCornerShape(50))
            .clickable { onClick() }
            .padding(horizontal = 18.dp, vertical = 9.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(label, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = content)
    }
}
