/*
 * Full-screen picker that shows videos in titled sections of a three-column grid, with a search
 * bar and a sort menu. It runs in one of two modes, chosen by whether a CompareViewModel is
 * passed. With one, the query, sort, grouped sections and download progress are read from its
 * flows, and edits are sent back to it. Without one, the screen observes the video table itself,
 * filters and sorts locally, and tracks its own downloads in a state map. Tapping a video whose
 * file is on the device reports it through onVideoSelected; tapping any other video starts a
 * download instead.
 */
package com.velnevo.video_analysis_tool.ui.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.ui.compare.CompareViewModel
import com.velnevo.video_analysis_tool.ui.components.VideoThumbnail
import com.velnevo.video_analysis_tool.ui.components.VisualEyesSearchBar
import com.velnevo.video_analysis_tool.utils.VideoSortOption
import com.velnevo.video_analysis_tool.utils.VideoSorting
import com.velnevo.video_analysis_tool.utils.VideoUtils
import kotlinx.coroutines.launch

/**
 * Picks a video, full screen, from the library in sections with search and sort. With
 * [viewModel] (compare) the list, search, sort and downloads are the view model's; without it the
 * screen reads the library itself. A video that is only in the cloud is downloaded first.
 */
@Composable
fun VideoSelectionScreen(
    onVideoSelected: (Video) -> Unit,
    onDismiss: () -> Unit,
    viewModel: CompareViewModel? = null,
) {
    val context = LocalContext.current
    // The scope is tied to this composition, so local downloads are cancelled when the screen
    // leaves. The finally block in startDownload still clears their entries.
    val scope = rememberCoroutineScope()
    // Without a view model this screen downloads itself: video id to progress (0..100).
    val ownDownloads = remember { mutableStateMapOf<Int, Float>() }
    // Keyed on viewModel, so switching modes restarts the producer. In view-model mode the
    // producer does nothing and the list stays empty.
    val library by produceState(emptyList<Video>(), viewModel) {
        // Collected as a flow rather than read once, so a video downloaded here shows as on the
        // device. Deleted videos are dropped from every emission.
        if (viewModel == null) {
            // Observed, so that a video downloaded here shows as on the device.
            runCatching { MyApplication.db.videoDao().observeAllVideos().collect { all -> value = all.filterNot { it.deleted } } }
        }
    }
    // In view-model mode the download is handed off completely. Otherwise a second tap on a video
    // already in ownDownloads is ignored, so one video never has two local downloads at once.
    fun startDownload(video: Video) {
        if (viewModel != null) return viewModel.downloadSingleVideo(context, video)
        if (video.id in ownDownloads) return
        // The entry is set to 0 before the launch, so the thumbnail shows as downloading on the
        // next frame, before any progress arrives.
        ownDownloads[video.id] = 0f
        scope.launch {
            try {
                // Each progress value is written into the state map, which recomposes just the
                // thumbnails that read that id.
                MyApplication.storageRepository.downloadVideo(video, context) { ownDownloads[video.id] = it }
            } finally {
                // The entry is removed on success, failure or cancellation alike, so a failed
                // download can be started again by tapping. The thumbnail then goes by whether the
                // file now exists.
                ownDownloads.remove(video.id)
            }
        }
    }
    // localQuery and localSort are only used when viewModel is null. In view-model mode they stay
    // at their initial values.
    var localQuery by remember { mutableStateOf("") }
    var localSort by remember { mutableStateOf(VideoSorting.default) }
    // This is null when there is no view model, and the ?: fallbacks below use that to pick the
    // local source.
    val compareState = viewModel?.uiState?.collectAsState()?.value
    // orEmpty turns the no-view-model case into an empty map, so the lookups in the grid simply
    // miss.
    val downloads = viewModel?.downloadProgress?.collectAsState()?.value.orEmpty()

    val query = compareState?.searchQuery ?: localQuery
    val sort = compareState?.sortOption ?: localSort
    // The local path keeps titles that contain the query as a case-insensitive substring, then
    // lets applySortOption group and order them. For example, "jump" keeps "Long Jump" and
    // "Jumping drills". An empty query matches every title.
    val sections: Map<String, List<Video>> = compareState?.groupedFilteredVideos
        ?: VideoSorting.applySortOption(localSort, library.filter { it.title.contains(localQuery, ignoreCase = true) })
    var sortMenu by remember { mutableStateOf(false) }

    // usePlatformDefaultWidth = false lets the dialog fill the whole screen instead of using the
    // platform's narrower default width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding()) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(8.dp)) {
                IconButton(onClick = onDismiss) {
                    Icon(painterResource(R.drawable.baseline_close_24), contentDescription = "Close")
                }
                Text("Select a video", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                Box {
                    TextButton(onClick = { sortMenu = true }) { Text(sort.label) }
                    DropdownMenu(expanded = sortMenu, onDismissRequest = { sortMenu = false }) {
                        // Choosing an option closes the menu first, then sends the option to the
                        // view model or to the local sort state.
                        VideoSortOption.entries.forEach { option ->
                            DropdownMenuItem(text = { Text(option.label) }, onClick = {
                                sortMenu = false
                                if (viewModel != null) viewModel.setSortOption(option) else localSort = option
                            })
                        }
                    }
                }
            }
            VisualEyesSearchBar(
                value = query,
                onValueChange = { if (viewModel != null) viewModel.searchVideos(it) else localQuery = it },
                placeholder = "Search videos",
                modifier = Modifier.padding(horizontal = 12.dp),
            )
            LazyVerticalGrid(columns = GridCells.Fixed(3), modifier = Modifier.fillMaxSize().padding(8.dp)) {
                sections.forEach { (section, videos) ->
                    if (section.isNotEmpty()) {
                        // maxLineSpan makes the header take a whole row of the three columns.
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            Text(section, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(8.dp))
                        }
                    }
                    // Items are keyed by id so each thumbnail keeps its state when the order
                    // changes. Whether a video counts as on the device is checked against the file
                    // system each time the item composes, and that result drives both the badge
                    // and the click behaviour.
                    items(videos, key = { it.id }) { video ->
                        val onDevice = VideoUtils.videoFileExists(context, video)
                        // Progress comes from the view model's map in compare mode and from
                        // ownDownloads otherwise. The thumbnail reads whichever is present and
                        // falls back to 0.
                        val download = downloads[video.id]
                        VideoThumbnail(
                            title = video.title,
                            thumbnailPath = video.thumbnailPath,
                            video = video,
                            isCloudVideo = !onDevice,
                            isDownloaded = onDevice,
                            isDownloading = download?.isDownloading == true || video.id in ownDownloads,
                            downloadProgress = download?.progress ?: ownDownloads[video.id] ?: 0f,
                            onDownloadClick = { startDownload(video) },
                            onVideoClick = { if (onDevice) onVideoSelected(video) else startDownload(video) },
                        )
                    }
                }
            }
        }
    }
}
