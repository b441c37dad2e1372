package com.velnevo.video_analysis_tool.pose

import android.graphics.RectF

object PoseFeatureFlags {
    /** Which ML Kit pose model to run. */
    enum class Model { FAST, ACCURATE }

    const val POSE_DETECTION: Boolean = true
    val MODEL: Model = Model.ACCURATE
    /**
     * 66 ms between detections gives about 15 detections per second.
     */
    const val DETECTION_INTERVAL_MS: Long = 66L
    /**
     * This is the longest edge of detection frames, and the undersize warning suggests raising it.
     */
    const val DETECTION_MAX_EDGE_PX: Int = 1080

    /**
     * ML Kit's recommended minimum short edge for pose input. [MlKitPoseDetector] logs a warning
     * once if it ever receives an input smaller than this.
     */
    const val MIN_RECOMMENDED_EDGE_PX: Int = 360

    /**
     * Optional fraction-of-the-frame to run detection on instead of the whole frame. `null` runs
     * detection on the full frame.
     */
    val REGION_OF_INTEREST: RectF? = null
}
