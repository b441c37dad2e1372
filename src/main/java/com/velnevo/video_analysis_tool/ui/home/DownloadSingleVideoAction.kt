/*
 * Binds a view model, context and video into a no-argument callback that starts downloading that
 * one video.
 */
package com.velnevo.video_analysis_tool.ui.home

import android.content.Context

import com.velnevo.video_analysis_tool.database.Video

class DownloadSingleVideoAction(private val viewModel: HomeViewModel, private val context: Context, private val video: Video) :
    () -> Unit {
    override fun invoke() {
        viewModel.downloadSingleVideo(context, video)
    }
}
