/*
 * Renders one grid cell by looking up the video at the given index, reading its download state and
 * selection, and handing these to VideoThumbnail along with click, download and selection
 * callbacks. Each callback is wrapped in remember keyed on exactly the values it captures, so a
 * new instance is built only when one of them changes. The editor opens only for a video whose
 * file exists.
 */
package com.velnevo.video_analysis_tool.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController

import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.ui.components.VideoThumbnail

class VideoGridItemContent(
    private val items: List<Video>,
    private val viewModel: HomeViewModel,
    private val downloadProgress: Map<Int, DownloadState>,
    private val selectedVideos: Set<Int>,
    private val isSelectionMode: Boolean,
    private val onVideoSelectionToggle: (Int) -> Unit,
    private val navController: NavController,
    private val allVideoIds: List<Int>
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        // index must lie within items; an out-of-range index throws.
        val video = items[index]
        val context = LocalContext.current
        val isCloudVideo = video.cloudId != null
        // Checked on every recomposition of this cell, not cached.
        val isDownloaded = viewModel.videoFileExists(context, video)
        // A video with no entry here shows as not downloading with progress 0f, through the
        // fallbacks below.
        val progressState = downloadProgress[video.id]

        VideoThumbnail(
            title = video.title,
            thumbnailPath = video.thumbnailPath,
            video = video,
            isSelected = selectedVideos.contains(video.id),
            isSelectionMode = isSelectionMode,
            onVideoSelectionToggle = remember(onVideoSelectionToggle) { VideoSelectionToggleAction(onVideoSelectionToggle) },
            isCloudVideo = isCloudVideo,
            isDownloaded = isDownloaded,
            isDownloading = progressState?.isDownloading ?: false,
            downloadProgress = progressState?.progress ?: 0f,
            onDownloadClick = remember(viewModel, context, video) { DownloadSingleVideoAction(viewModel, context, video) },
            athlete = video.athleteObj,
            onVideoClick = remember(isDownloaded, navController, video, allVideoIds) { OpenVideoEditorAction(isDownloaded, navController, video, allVideoIds) }
        )
    }
}
