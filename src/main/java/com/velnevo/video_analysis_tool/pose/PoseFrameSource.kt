package com.velnevo.video_analysis_tool.pose

import android.graphics.Bitmap

/**
 * A source of video frames for a [PoseDetector] to analyze.
 */
interface PoseFrameSource {
    /** The most recently captured video frame, or null if none is available. */
    fun currentFrame(): Bitmap?

    /** The position of [currentFrame] in milliseconds, or null if unknown. */
    val positionMs: Long?
}
