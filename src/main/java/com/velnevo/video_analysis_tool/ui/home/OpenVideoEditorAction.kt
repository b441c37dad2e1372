/*
 * Click callback that navigates to the video editor route for one video, passing the full id list
 * along.
 */
package com.velnevo.video_analysis_tool.ui.home

import androidx.navigation.NavController

import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.ui.Screen

class OpenVideoEditorAction(private val isDownloaded: Boolean, private val navController: NavController, private val video: Video, private val allVideoIds: List<Int>) :
    () -> Unit {
    override fun invoke() {
        // isDownloaded is fixed when this is built, so an undownloaded video's click does nothing.
        if (isDownloaded) {
            navController.navigate(
                Screen.VideoEditor.createRoute(
                    video.id,
                    video.videoPath,
                    allVideoIds
                )
            )
        }
    }
}
