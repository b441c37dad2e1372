package com.velnevo.video_analysis_tool.pose

import android.graphics.Bitmap

/**
 * A pose-detection backend. The app talks only to this interface and the value types in this
 * package, so the concrete model (such as [MlKitPoseDetector]) can be swapped.
 */
interface PoseDetector {
    /**
     * Detects a pose in [bitmap]. The caller owns the bitmap: implementations may read it but must
     * not recycle it. Returns null if no pose is found.
     */
    suspend fun detect(bitmap: Bitmap): PoseObservation?

    /** Releases any native resources held by the detector. */
    fun close()
}
