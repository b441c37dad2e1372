/*
 * Shows a home screen of three horizontal shelves: latest videos, recent athletes and recent tags,
 * each fed by a state flow from CollectionsViewModel. Every shelf has a header that opens
 * Screen.VideoList for the whole category, and its thumbnails open a filtered list or, for videos,
 * the editor. Video thumbnails also show download state and start a single download through the
 * view model. Navigation always goes through the passed NavController using routes built by
 * Screen.
 */
package com.velnevo.video_analysis_tool.ui.collections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.ui.BottomNavigationBar
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.VisualEyesTheme
import com.velnevo.video_analysis_tool.ui.components.SectionHeader
import com.velnevo.video_analysis_tool.ui.components.VideoThumbnail
import com.velnevo.video_analysis_tool.utils.VideoUtils

/**
 * Collects the view model's flows as Compose state, so any new emission recomposes the shelves.
 * The default viewModel() ties the instance to the current ViewModelStoreOwner, so it survives
 * recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CollectionsScreen(
    navController: NavController,
    viewModel: CollectionsViewModel = viewModel()
) {
    val latestVideos by viewModel.latestVideos.collectAsState()
    val recentAthletes by viewModel.recentAthletes.collectAsState()
    val recentTags by viewModel.recentTags.collectAsState()
    // Map keyed by video id; a video with no entry is treated as not downloading with progress 0.
    val downloadProgress by viewModel.downloadProgress.collectAsState()
    // Used only to build the list of ids passed to the editor, so the editor can move across every
    // video, not just the latest ones shown here.
    val allVideosFlat by viewModel.allVideosFlat.collectAsState()
    val context = LocalContext.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text("VisualEyes", color = VisualEyesTheme.BlueLight, fontWeight = FontWeight.Bold)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = VisualEyesTheme.Black)
            )
        },
        bottomBar = { BottomNavigationBar(navController) }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {

            // One lazy column holds all shelves as single items, each with its own LazyRow, so
            // headers and rows scroll together vertically.
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Latest Videos Section
                item {
                    // Opens the full video list; the empty second argument means no single entity
                    // is selected, unlike the athlete and tag thumbnails below.
                    SectionHeader(
                        title = "Latest videos",
                        onClick = {
                            navController.navigate(Screen.VideoList.createRoute("videos", "", "All Videos"))
                        }
                    )
                }
                item {
                    androidx.compose.foundation.lazy.LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(1f.dp)
                    ) {
                        // A row item exists per entry in latestVideos; an empty list leaves the
                        // header with an empty row beneath it.
                        items(latestVideos) { video ->
                            val isDownloaded = video.cloudId != null
                            // Checked on each recomposition of the item, so a file that appears
                            // after a download updates the thumbnail the next time this item
                            // recomposes.
                            val fileExists = VideoUtils.videoFileExists(context, video)
                            // The thumbnail receives two separate flags: isCloudVideo comes from a
                            // non-null cloudId, and isDownloaded comes from the local file check.
                            // This lets a cloud video show a download action until its file
                            // exists.
                            val downloadState = downloadProgress[video.id]
                            // Get all video IDs from allVideosFlat to enable navigation
                            val allVideoIds = allVideosFlat.map { it.id }
                            // A tap on a video whose file is missing does nothing; the user must
                            // use the download action first, which calls downloadSingleVideo with
                            // the current context.
                            VideoThumbnail(
                                title = video.title,
                                thumbnailPath = video.thumbnailPath,
                                size = 164.dp,
                                onVideoClick = {
                                    if (fileExists) {
                                        // Passes this video's id and path plus the full id list.
                                        // For example, with allVideosFlat ids [3, 5, 9] and video
                                        // 5 tapped, the editor gets videoId 5 and videoIds [3, 5,
                                        // 9].
                                        navController.navigate(
                                            Screen.VideoEditor.createRoute(
                                                videoId = video.id,
                                                videoPath = video.videoPath,
                                                videoIds = allVideoIds
                                            )
                                        )
                                    }
                                },
                                isCloudVideo = isDownloaded,
                                isDownloaded = fileExists,
                                isDownloading = downloadState?.isDownloading ?: false,
                                downloadProgress = downloadState?.progress ?: 0f,
                                onDownloadClick = {
                                    viewModel.downloadSingleVideo(context, video)
                                },
                                athlete = video.athleteObj
                            )
                        }
                    }
                }

                // Fixed gap between shelves, kept as its own lazy item so the section items stay
                // separate.
                item { Spacer(modifier = Modifier.height(16.dp)) }

                // Recent Athletes Section
                item {
                    SectionHeader(
                        title = "Recent Athletes",
                        onClick = {
                            navController.navigate(Screen.VideoList.createRoute("athletes", "", "All Athletes"))
                        }
                    )
                }
                item {
                    androidx.compose.foundation.lazy.LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(1f.dp)
                    ) {
                        // Each entry carries an athlete, a video count and the last video's
                        // thumbnail. The count is shown as a badge through the count parameter.
                        items(recentAthletes) { athleteCount ->
                            VideoThumbnail(
                                title = athleteCount.athlete.name,
                                thumbnailPath = athleteCount.lastVideoThumbnail,
                                count = athleteCount.videoCount,
                                size = 164.dp,
                                onVideoClick = {
                                    navController.navigate(
                                        Screen.VideoList.createRoute(
                                            "athlete",
                                            athleteCount.athlete.cloudUuid ?: athleteCount.athlete.id.toString(),
                                            athleteCount.athlete.name
                                        )
                                    )
                                }
                            )
                        }
                    }
                }

                item { Spacer(modifier = Modifier.height(16.dp)) }

                // Recent Tags Section
                item {
                    SectionHeader(
                        title = "Recent tags",
                        onClick = {
                            navController.navigate(Screen.VideoList.createRoute("tags", "", "All Tags"))
                        }
                    )
                }
                item {
                    androidx.compose.foundation.lazy.LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(1f.dp)
                    ) {
                        // Tags have no id in this route, so the tag name is used both as the
                        // filter key and as the screen title.
                        items(recentTags) { tagCount ->
                            VideoThumbnail(
                                title = tagCount.tag.name,
                                thumbnailPath = tagCount.lastVideoThumbnail,
                                count = tagCount.videoCount,
                                size = 164.dp,
                                onVideoClick = {
                                    navController.navigate(
                                        Screen.VideoList.createRoute(
                                            "tag",
                                            tagCount.tag.name,
                                            tagCount.tag.name
                                        )
                                    )
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Preview that draws only the top bar and placeholder text. It builds no view model or
 * NavController, so it has no bottom bar and no data.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Preview(showBackground = true)
@Composable
fun CollectionsScreenPreview() {
    VisualEyesTheme(darkTheme = true) {
        // Scaffold structure without a ViewModel
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text("VisualEyes", color = VisualEyesTheme.BlueLight, fontWeight = FontWeight.Bold)
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = VisualEyesTheme.Black)
                )
            }
        ) { paddingValues ->
            Text(
                text = "CollectionsScreen Preview",
                modifier = Modifier.padding(paddingValues)
            )
        }
    }
}
