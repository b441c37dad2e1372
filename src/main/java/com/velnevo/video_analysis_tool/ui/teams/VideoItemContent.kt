/*
 * Renders one shared-video row in a lazy list. It looks up the video at the index and gets the
 * sharer's display name from the view model. It then builds a click handler that launches a
 * coroutine to resolve a local copy of the video. On success it navigates to the video editor, and
 * otherwise it shows a toast. An inset divider follows each row.
 */
package com.velnevo.video_analysis_tool.ui.teams

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.supabase.ConversationSharedVideoData
import com.velnevo.video_analysis_tool.ui.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VideoItemContent(
    private val items: List<ConversationSharedVideoData>,
    private val viewModel: TeamHomeViewModel,
    private val scope: CoroutineScope,
    private val navController: NavController,
    private val context: Context
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val video = items[index]
        // Computed on every recomposition because it is not remembered.
        val sharer = viewModel.sharerName(video.sharedBy)
        // Opens the shared video in the editor once it resolves to a local copy.
        val onClick = remember<() -> Unit>(scope, viewModel, video, navController, context) {
            {
                scope.launch {
                    // Resolution runs inside the launched coroutine rather than during
                    // composition, and a null result means no local copy could be produced.
                    val local = viewModel.resolveLocalVideo(video.videoUuid)
                    if (local != null) {
                        // The editor route is built from the local copy's id and file path, not
                        // from the shared video's uuid.
                        navController.navigate(Screen.VideoEditor.createRoute(local.id, local.videoPath))
                    } else {
                        MyApplication.toast(context, "Couldn't open this video. Check your connection.")
                    }
                }
            }
        }
        VideoRow(
            item = video,
            sharerName = sharer,
            onClick = onClick
        )
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
        )
    }
}
