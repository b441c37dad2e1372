/*
 * Frees the pose overlay controller's resources by calling release when the Compose effect that
 * returned this object is disposed.
 */
package com.velnevo.video_analysis_tool.ui.editor

import androidx.compose.runtime.DisposableEffectResult
import com.velnevo.video_analysis_tool.pose.PoseOverlayController

class PoseOverlayDisposable(
    private val poseController: PoseOverlayController,
) : DisposableEffectResult {
    override fun dispose() {
        poseController.release()
    }
}
