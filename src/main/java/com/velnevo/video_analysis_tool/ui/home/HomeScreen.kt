package com.velnevo.video_analysis_tool.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Label
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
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
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.services.PendingSharedVideos
import com.velnevo.video_analysis_tool.ui.BottomNavigationBar
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.components.SelectAllButton
import com.velnevo.video_analysis_tool.ui.components.SelectButton
import com.velnevo.video_analysis_tool.ui.components.VisualEyesSearchBar
import com.velnevo.video_analysis_tool.ui.components.VisualEyesSnackbar
import com.velnevo.video_analysis_tool.ui.shared.dialogs.DeleteConfirmationDialog
import com.velnevo.video_analysis_tool.ui.tags.AddTagSheet
import com.velnevo.video_analysis_tool.ui.tags.SelectTagSheet
import com.velnevo.video_analysis_tool.ui.tags.TagsViewModel

/** The home grid of every stored video, in date sections, and the actions on a selection. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    navController: NavController,
    viewModel: HomeViewModel = viewModel()
) {
    val context = LocalContext.current
    val videos by viewModel.videos.collectAsState()
    val query by viewModel.searchQuery.collectAsState()
    val suggestions by viewModel.searchSuggestions.collectAsState()
    val activeFilters by viewModel.activeFilters.collectAsState()
    val isSelectionMode by viewModel.isSelectionMode.collectAsState()
    val selectedVideos by viewModel.selectedVideos.collectAsState()
    val downloadProgress by viewModel.downloadProgress.collectAsState()
    val unreadCount by viewModel.unreadNotificationCount.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    val pendingUris by PendingSharedVideos.uris.collectAsState()

    var showDeleteDialog by remember { mutableStateOf(false) }
    var showTagSheet by remember { mutableStateOf(false) }
    var showAddTagSheet by remember { mutableStateOf(false) }
    var snackbar by remember { mutableStateOf<Pair<String, SnackbarType>?>(null) }
    val tagsViewModel: TagsViewModel = viewModel()

    // Videos shared into the app are imported once Home shows; the import consumes them.
    LaunchedEffect(pendingUris) {
        if (pendingUris.isNotEmpty()) viewModel.importSharedVideos(context, pendingUris)
    }

    // Each time Home shows (first, and again e.g. back from Notifications), the badge loads the unread count.
    LifecycleResumeEffect(Unit) {
        viewModel.refreshUnreadCount()
        onPauseOrDispose { }
    }

    val allVideoIds = videos.values.flatten().map { it.id }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("VisualEyes", fontWeight = FontWeight.Bold) },
                actions = {
                    if (isSelectionMode) {
                        SelectAllButton(isAllSelected = selectedVideos.isNotEmpty() && selectedVideos.size == allVideoIds.size) {
                            if (selectedVideos.size == allVideoIds.size) viewModel.deselectAll() else viewModel.selectAll()
                        }
                    }
                    SelectButton(selected = isSelectionMode, onClick = ToggleSelectionModeAction(viewModel))
                    IconButton(onClick = { navController.navigate(Screen.Notifications.route) }) {
                        BadgedBox(badge = { if (unreadCount > 0) Badge { Text("$unreadCount") } }) {
                            Icon(Icons.Outlined.Notifications, contentDescription = "Notifications")
                        }
                    }
                }
            )
        },
        bottomBar = {
            if (isSelectionMode) {
                BottomAppBar {
                    val selected = videos.values.flatten().filter { it.id in selectedVideos }
                    val enabled = selected.isNotEmpty()
                    IconButton(onClick = CancelSelectionModeAction(viewModel)) { Icon(Icons.Filled.Close, "Cancel") }
                    Text("${selected.size} selected", modifier = Modifier.weight(1f))
                    IconButton(enabled = enabled, onClick = { viewModel.showShareSheet(true) }) { Icon(Icons.Outlined.IosShare, "Share") }
                    IconButton(enabled = enabled, onClick = { viewModel.downloadVideos(context, selected) }) { Icon(Icons.Outlined.FileDownload, "Export") }
                    IconButton(enabled = enabled, onClick = { showTagSheet = true }) { Icon(Icons.AutoMirrored.Outlined.Label, "Add tags") }
                    IconButton(enabled = enabled, onClick = { showDeleteDialog = true }) { Icon(Icons.Outlined.Delete, "Delete") }
                }
            } else {
                BottomNavigationBar(navController)
            }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            Column {
                VisualEyesSearchBar(
                    value = query,
                    onValueChange = viewModel::updateSearchQuery,
                    placeholder = "Search videos, athletes, tags",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    activeFilters = if (activeFilters.isEmpty()) null else {
                        { FilterChips(activeFilters, viewModel::removeFilter) }
                    },
                    suggestions = if (suggestions.isEmpty()) null else {
                        { SuggestionList(suggestions, viewModel::addFilter) }
                    }
                )
                LazyVerticalGrid(columns = GridCells.Fixed(3), modifier = Modifier.fillMaxSize()) {
                    videos.forEach { (section, items) ->
                        item(key = "section-$section", span = { GridItemSpan(maxLineSpan) }) {
                            Text(
                                section,
                                style = MaterialTheme.typography.titleSmall,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                            )
                        }
                        val content = VideoGridItemContent(
                            items, viewModel, downloadProgress, selectedVideos, isSelectionMode,
                            ToggleVideoSelectionAction(viewModel), navController, allVideoIds
                        )
                        items(
                            count = items.size,
                            key = VideoGridItemKey({ it.id }, items),
                            span = VideoGridItemSpan({ GridItemSpan(1) }, items),
                            contentType = VideoGridItemContentType(VideoGridDefaultKey, items)
                        ) { index -> with(content) { Content(index) } }
                    }
                }
            }
            val message = snackbar ?: uiState.errorMessage?.let { it to SnackbarType.ERROR }
                ?: ("Saving to gallery…" to SnackbarType.INFO).takeIf { uiState.showDownloadToast }
            VisualEyesSnackbar(
                message = message?.first ?: "",
                isVisible = message != null,
                onDismiss = { snackbar = null; viewModel.showError(null) },
                modifier = Modifier.align(Alignment.BottomCenter),
                type = message?.second ?: SnackbarType.INFO
            )
        }
    }

    if (showDeleteDialog) {
        DeleteConfirmationDialog(
            onDeleteConfirm = {
                showDeleteDialog = false
                viewModel.deleteSelectedVideos(context) { viewModel.showError(it) }
            },
            onDismiss = { showDeleteDialog = false }
        )
    }
    if (showTagSheet) {
        SelectTagSheet(
            onDismiss = { showTagSheet = false },
            onTagsSelected = { tags -> viewModel.addTagsToVideos(tags, viewModel.getSelectedVideos()) },
            currentTags = emptyList(),
            onAddNewTagClick = { showAddTagSheet = true }
        )
    }
    if (showAddTagSheet) {
        AddTagSheet(onDismiss = { showAddTagSheet = false }, onTagAdded = { tagsViewModel.addTag(it) })
    }
    if (uiState.showShareSheet) {
        HomeShareVideoSheet(
            videos = viewModel.getSelectedVideos(),
            onDismiss = { viewModel.showShareSheet(false) },
            onShareViaSystem = { viewModel.shareVideos(context, it) },
            onDownload = { viewModel.downloadVideos(context, it) },
            onShareResult = { outcomes -> snackbar = shareResultMessage(outcomes.values) }
        )
    }
}

/** The snackbar text and kind for the outcomes of one share. */
internal fun shareResultMessage(outcomes: Collection<ShareOutcome>): Pair<String, SnackbarType> = when {
    outcomes.isNotEmpty() && outcomes.all { it.allSucceeded } -> "Shared successfully" to SnackbarType.SUCCESS
    outcomes.any { it.anySucceeded } -> "Shared with some athletes; some shares failed" to SnackbarType.WARNING
    else -> (outcomes.flatMap { it.failures.values }.firstOrNull() ?: "Sharing failed") to SnackbarType.ERROR
}

/** The active filters as removable chips, inside the search field. */
@Composable
internal fun FilterChips(filters: List<SearchSuggestion>, onRemove: (SearchSuggestion) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        filters.forEach { filter ->
            InputChip(
                selected = true,
                onClick = { onRemove(filter) },
                label = { Text(filter.name) },
                trailingIcon = { Icon(Icons.Filled.Close, "Remove filter", modifier = Modifier.size(14.dp)) },
                shape = RoundedCornerShape(16.dp)
            )
        }
    }
}

/** Suggestions under the search field: a name, what it is and how many videos it has. */
@Composable
internal fun SuggestionList(suggestions: List<SearchSuggestion>, onPick: (SearchSuggestion) -> Unit) {
    Column {
        suggestions.forEach { suggestion ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onPick(suggestion) }.padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(suggestion.name)
                Text(
                    "${suggestion.type.name.lowercase()} · ${suggestion.videoCount}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
