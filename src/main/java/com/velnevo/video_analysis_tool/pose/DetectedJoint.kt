package com.velnevo.video_analysis_tool.pose

/**
 * One detected joint, in normalized (0..1) coordinates of the full frame the observation was
 * produced from.
 */
data class DetectedJoint(
    val joint: BodyJoint,
    val x: Float,
    val y: Float,
    val confidence: Float,
)
