/*
 * Shows a fixed toast saying a video deletion failed and suggesting the user retry.
 */
package com.velnevo.video_analysis_tool.ui.editor

import android.content.Context
import com.velnevo.video_analysis_tool.MyApplication

internal suspend fun showDeleteFailure(app: Context) {
    MyApplication.toast(app, "Couldn't delete that video. Check your connection and try again.")
}
