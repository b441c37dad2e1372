/*
 * Holds one detected pose: its joints keyed by BodyJoint and one overall confidence. The companion
 * gives a fixed skeleton of thirteen bones and the fourteen joints that are drawn.
 */
package com.velnevo.video_analysis_tool.pose

/**
 * Because joints is a Map, looking up a bone end returns null when that joint is absent.
 */
data class PoseObservation(
    val joints: Map<BodyJoint, DetectedJoint>,
    val confidence: Float,
) {
    companion object {
        /** Skeleton bones connecting pairs of joints, and the set of joints that are rendered. */
        val BONES: List<Pair<BodyJoint, BodyJoint>> = listOf(
            BodyJoint.NECK to BodyJoint.LEFT_SHOULDER,
            BodyJoint.NECK to BodyJoint.RIGHT_SHOULDER,
            BodyJoint.NECK to BodyJoint.ROOT,
            BodyJoint.ROOT to BodyJoint.LEFT_HIP,
            BodyJoint.ROOT to BodyJoint.RIGHT_HIP,
            BodyJoint.LEFT_SHOULDER to BodyJoint.LEFT_ELBOW,
            BodyJoint.LEFT_ELBOW to BodyJoint.LEFT_WRIST,
            BodyJoint.RIGHT_SHOULDER to BodyJoint.RIGHT_ELBOW,
            BodyJoint.RIGHT_ELBOW to BodyJoint.RIGHT_WRIST,
            BodyJoint.LEFT_HIP to BodyJoint.LEFT_KNEE,
            BodyJoint.LEFT_KNEE to BodyJoint.LEFT_ANKLE,
            BodyJoint.RIGHT_HIP to BodyJoint.RIGHT_KNEE,
            BodyJoint.RIGHT_KNEE to BodyJoint.RIGHT_ANKLE,
        )
        /**
         * Holds exactly the fourteen joints that appear as bone ends in BONES, so editing one list
         * without the other leaves bones and drawn joints mismatched.
         */
        val RENDERED_JOINTS: Set<BodyJoint> = setOf(
            BodyJoint.NECK, BodyJoint.LEFT_SHOULDER, BodyJoint.RIGHT_SHOULDER,
            BodyJoint.LEFT_ELBOW, BodyJoint.RIGHT_ELBOW, BodyJoint.LEFT_WRIST, BodyJoint.RIGHT_WRIST,
            BodyJoint.ROOT, BodyJoint.LEFT_HIP, BodyJoint.RIGHT_HIP,
            BodyJoint.LEFT_KNEE, BodyJoint.RIGHT_KNEE, BodyJoint.LEFT_ANKLE, BodyJoint.RIGHT_ANKLE,
        )
    }
}
