/*
 * Shows either a grid of collections or a sectioned grid of videos, depending on type. All data
 * comes from VideoListViewModel flows, which initialize fills from type, id and title. Search
 * text, filters, suggestions, sort order and selection live in the ViewModel, and the screen
 * forwards taps to it. Only dialog, menu and sheet visibility is kept here. In video mode, a
 * selection bar offers share, export and delete for the selected videos. Tapping a thumbnail opens
 * the editor only when the file is on the device.
 */
package com.velnevo.video_analysis_tool.ui.collections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.components.SelectAllButton
import com.velnevo.video_analysis_tool.ui.components.SelectButton
import com.velnevo.video_analysis_tool.ui.components.VideoThumbnail
import com.velnevo.video_analysis_tool.ui.components.VisualEyesSearchBar
import com.velnevo.video_analysis_tool.ui.components.VisualEyesSnackbar
import com.velnevo.video_analysis_tool.ui.home.FilterChips
import com.velnevo.video_analysis_tool.ui.home.HomeShareVideoSheet
import com.velnevo.video_analysis_tool.ui.home.SnackbarType
import com.velnevo.video_analysis_tool.ui.home.SuggestionList
import com.velnevo.video_analysis_tool.ui.shared.dialogs.DeleteConfirmationDialog
import com.velnevo.video_analysis_tool.utils.VideoSortOption
import com.velnevo.video_analysis_tool.utils.VideoUtils

/**
 * A list opened from Collections: the videos of all, one athlete ([type] "athlete", [id] its cloud
 * uuid or local id) or one tag ("tag", [id] its name), or the grid of all athletes ("athletes") or
 * tags ("tags"), each opening its own list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoListScreen(
    navController: NavController,
    type: String,
    id: String,
    title: String,
    viewModel: VideoListViewModel = viewModel()
) {
    val context = LocalContext.current
    // "athletes" and "tags" switch to the collection grid, which hides selection, sort and the
    // bottom bar. Any other type, including "athlete" and "tag", shows videos.
    val isCollectionGrid = type == "athletes" || type == "tags"
    val videos by viewModel.filteredVideos.collectAsState()
    val collections by viewModel.filteredCollections.collectAsState()
    val query by viewModel.searchQuery.collectAsState()
    val suggestions by viewModel.searchSuggestions.collectAsState()
    val activeFilters by viewModel.activeFilters.collectAsState()
    val isSelectionMode by viewModel.isSelectionMode.collectAsState()
    val selectedVideos by viewModel.selectedVideos.collectAsState()
    val allVideosFlat by viewModel.allVideosFlat.collectAsState()
    val downloadProgress by viewModel.downloadProgress.collectAsState()
    val sortOption by viewModel.sortOption.collectAsState()

    var showSortMenu by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    var showShareSheet by remember { mutableStateOf(false) }
    // This is set only by a failed delete, through the callback passed to deleteSelectedVideos. It
    // is cleared when the snackbar is dismissed.
    var error by remember { mutableStateOf<String?>(null) }

    // The effect reruns when type or id changes. A change of title alone does not reinitialize the
    // ViewModel.
    LaunchedEffect(type, id) { viewModel.initialize(type, id, title) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }, content = ComposableSingletonsVideoListScreenKt.backIcon) },
                actions = {
                    if (!isCollectionGrid) {
                        if (isSelectionMode) {
                            // Everything counts as selected when the selection size equals the
                            // total video count. With 5 of 5 selected, a tap clears the selection;
                            // with 3 of 5, it selects all. An empty list is never shown as all
                            // selected.
                            SelectAllButton(isAllSelected = selectedVideos.isNotEmpty() && selectedVideos.size == allVideosFlat.size) {
                                if (selectedVideos.size == allVideosFlat.size) viewModel.deselectAllVideos() else viewModel.selectAllVideos()
                            }
                        }
                        SelectButton(selected = isSelectionMode, onClick = viewModel::toggleSelectionMode)
                        Box {
                            IconButton(onClick = { showSortMenu = true }) { Icon(Icons.AutoMirrored.Filled.Sort, "Sort") }
                            DropdownMenu(expanded = showSortMenu, onDismissRequest = { showSortMenu = false }) {
                                // Lists every sort option with a check mark before the current
                                // one, and closes the menu after a choice.
                                VideoSortOption.entries.forEach { option ->
                                    DropdownMenuItem(
                                        text = { Text(if (option == sortOption) "✓ ${option.label}" else option.label) },
                                        onClick = { viewModel.setSortOption(option); showSortMenu = false }
                                    )
                                }
                            }
                        }
                    }
                }
            )
        },
        bottomBar = {
            if (isSelectionMode && !isCollectionGrid) {
                BottomAppBar {
                    // The bar can show with nothing selected. Share, export and delete stay
                    // disabled until at least one video is chosen.
                    val enabled = selectedVideos.isNotEmpty()
                    Text("${viewModel.getSelectedVideoCount()} selected", modifier = Modifier.weight(1f).padding(start = 16.dp))
                    IconButton(enabled = enabled, onClick = { showShareSheet = true }, content = ComposableSingletonsVideoListScreenKt.shareIcon)
                    // Export downloads the current selection directly, with no confirmation step.
                    IconButton(enabled = enabled, onClick = { viewModel.downloadVideos(context, viewModel.getSelectedVideos()) }) {
                        Icon(Icons.Outlined.FileDownload, "Export")
                    }
                    IconButton(enabled = enabled, onClick = { showDeleteDialog = true }, content = ComposableSingletonsVideoListScreenKt.deleteIcon)
                }
            }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            Column {
                VisualEyesSearchBar(
                    value = query,
                    onValueChange = viewModel::updateSearchQuery,
                    placeholder = if (isCollectionGrid) "Search" else "Search videos, athletes, tags",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    activeFilters = if (activeFilters.isEmpty()) null else {
                        { FilterChips(activeFilters, viewModel::removeFilter) }
                    },
                    suggestions = if (suggestions.isEmpty()) null else {
                        { SuggestionList(suggestions, viewModel::addFilter) }
                    }
                )
                // Collection tiles use two columns and video thumbnails use three.
                LazyVerticalGrid(columns = GridCells.Fixed(if (isCollectionGrid) 2 else 3), modifier = Modifier.fillMaxSize()) {
                    if (isCollectionGrid) {
                        // A collection tile opens this same screen one level down. From "athletes"
                        // the type is "athlete", otherwise "tag", and the tile's id and title are
                        // passed along.
                        items(collections, key = { it.id }) { item ->
                            VideoThumbnail(
                                title = item.title,
                                thumbnailPath = item.thumbnailPath,
                                count = item.count,
                                onVideoClick = {
                                    navController.navigate(Screen.VideoList.createRoute(if (type == "athletes") "athlete" else "tag", item.id, item.title))
                                }
                            )
                        }
                    } else {
                        // The ids of every video in allVideosFlat go to the editor along with the
                        // tapped video's id.
                        val allVideoIds = allVideosFlat.map { it.id }
                        // Each section becomes a full-width header item keyed "section-" plus its
                        // name, followed by that section's videos keyed by id.
                        videos.forEach { (section, sectionVideos) ->
                            item(key = "section-$section", span = { GridItemSpan(maxLineSpan) }) {
                                Text(section, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                            }
                            items(sectionVideos, key = { it.id }) { video ->
                                val isDownloaded = VideoUtils.videoFileExists(context, video)
                                // Progress is looked up by video id. With no entry, the thumbnail
                                // shows not downloading and a progress of 0.
                                val progress = downloadProgress[video.id]
                                VideoThumbnail(
                                    title = video.title,
                                    thumbnailPath = video.thumbnailPath,
                                    video = video,
                                    isSelected = video.id in selectedVideos,
                                    isSelectionMode = isSelectionMode,
                                    onVideoSelectionToggle = viewModel::toggleVideoSelection,
                                    isCloudVideo = video.cloudId != null,
                                    isDownloaded = isDownloaded,
                                    isDownloading = progress?.isDownloading ?: false,
                                    downloadProgress = progress?.progress ?: 0f,
                                    onDownloadClick = { viewModel.downloadSingleVideo(context, video) },
                                    athlete = video.athleteObj,
                                    onVideoClick = {
                                        if (isDownloaded) {
                                            // Tapping a video that is not on the device does
                                            // nothing here. Its thumbnail's download action calls
                                            // downloadSingleVideo instead.
                                            navController.navigate(Screen.VideoEditor.createRoute(video.id, video.videoPath, allVideoIds))
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
            }
            // The snackbar is always composed, and its visibility follows whether error is
            // non-null. The empty-string fallback never shows, because isVisible is false in that
            // case.
            VisualEyesSnackbar(
                message = error ?: "",
                isVisible = error != null,
                onDismiss = { error = null },
                modifier = Modifier.align(Alignment.BottomCenter),
                type = SnackbarType.ERROR
            )
        }
    }

    // The dialog closes before deletion starts. A failure message from deleteSelectedVideos is
    // stored in error and appears in the snackbar.
    if (showDeleteDialog) {
        DeleteConfirmationDialog(
            onDeleteConfirm = {
                showDeleteDialog = false
                viewModel.deleteSelectedVideos(context) { error = it }
            },
            onDismiss = { showDeleteDialog = false }
        )
    }
    // The sheet receives the videos selected when it is composed. Each action receives its videos
    // back from the sheet and passes them on to the ViewModel.
    if (showShareSheet) {
        HomeShareVideoSheet(
            videos = viewModel.getSelectedVideos(),
            onDismiss = { showShareSheet = false },
            onShareViaSystem = { viewModel.shareVideos(context, it) },
            onDownload = { viewModel.downloadVideos(context, it) },
            onSendToAthletes = { videos, athletes -> viewModel.sendVideosToAthletes(context, videos, athletes) }
        )
    }
}
