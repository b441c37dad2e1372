package com.velnevo.video_analysis_tool.pose

/**
 * The body joints a pose observation can report. [NECK] and [ROOT] have no ML Kit landmark of
 * their own; they are derived as the shoulder and hip midpoints.
 */
enum class BodyJoint {
    NOSE,
    LEFT_EYE,
    RIGHT_EYE,
    LEFT_EAR,
    RIGHT_EAR,
    /**
     * NECK and ROOT appear only when both shoulders, or both hips, pass the confidence cutoff.
     */
    NECK,
    LEFT_SHOULDER,
    RIGHT_SHOULDER,
    LEFT_ELBOW,
    RIGHT_ELBOW,
    LEFT_WRIST,
    RIGHT_WRIST,
    ROOT,
    LEFT_HIP,
    RIGHT_HIP,
    LEFT_KNEE,
    RIGHT_KNEE,
    LEFT_ANKLE,
    RIGHT_ANKLE,
}
