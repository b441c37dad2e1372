// Stand-in for ML Kit pose detection's Pose and PoseLandmark (not served): the landmarks of one detected pose.
package com.google.mlkit.vision.pose

import android.graphics.PointF

class Pose(val allPoseLandmarks: List<PoseLandmark>) {
    fun getPoseLandmark(landmarkType: Int): PoseLandmark? =
        allPoseLandmarks.firstOrNull { it.landmarkType == landmarkType }
}

/** position is in pixels of the processed image; inFrameLikelihood is 0..1. */
class PoseLandmark(val landmarkType: Int, val position: PointF, val inFrameLikelihood: Float) {
    companion object {
        const val NOSE = 0
        const val LEFT_EYE = 2
        const val RIGHT_EYE = 5
        const val LEFT_EAR = 7
        const val RIGHT_EAR = 8
        const val LEFT_SHOULDER = 11
        const val RIGHT_SHOULDER = 12
        const val LEFT_ELBOW = 13
        const val RIGHT_ELBOW = 14
        const val LEFT_WRIST = 15
        const val RIGHT_WRIST = 16
        const val LEFT_HIP = 23
        const val RIGHT_HIP = 24
        const val LEFT_KNEE = 25
        const val RIGHT_KNEE = 26
        const val LEFT_ANKLE = 27
        const val RIGHT_ANKLE = 28
    }
}
