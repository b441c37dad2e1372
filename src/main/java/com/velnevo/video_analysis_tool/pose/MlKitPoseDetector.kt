/*
 * Runs an ML Kit pose model on a video frame and turns the result into a PoseObservation in
 * normalized full-frame coordinates. detect may crop the frame to the configured region of
 * interest and passes it to ML Kit through the suspending await extension. map then shifts each
 * landmark back by the crop offset, drops low-likelihood ones, and derives NECK and ROOT as
 * midpoints. The only mutable state is the one-shot undersize warning flag, and close releases the
 * ML Kit client.
 */
package com.velnevo.video_analysis_tool.pose

import android.graphics.Bitmap
import android.graphics.RectF
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.Pose
import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.PoseLandmark
import com.google.mlkit.vision.pose.accurate.AccuratePoseDetectorOptions
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions
import io.sentry.android.core.SentryLogcatAdapter
import kotlin.math.min

/**
 * Landmarks whose in-frame likelihood is below minJointConfidence are left out. regionOfInterest
 * is passed as fractions to PoseGeometry.cropRect, and null analyzes the whole frame.
 */
class MlKitPoseDetector(
    model: PoseFeatureFlags.Model = PoseFeatureFlags.MODEL,
    private val regionOfInterest: RectF? = PoseFeatureFlags.REGION_OF_INTEREST,
    private val minJointConfidence: Float = 0.1f,
) : PoseDetector {

    /**
     * The model is fixed at construction. Both branches use the same detector mode and differ only
     * in the options class.
     */
    private val detector = when (model) {
        PoseFeatureFlags.Model.FAST -> PoseDetection.getClient(
            PoseDetectorOptions.Builder()
                .setDetectorMode(2)
                .build()
        )

        PoseFeatureFlags.Model.ACCURATE -> PoseDetection.getClient(
            AccuratePoseDetectorOptions.Builder()
                .setDetectorMode(2)
                .build()
        )
    }

    // Warn once if the frame handed to ML Kit has a short edge below its recommended minimum.
    // This logs once per detector instead of once per frame.
    private var warnedUndersized = false

    /**
     * Returns null for an empty bitmap, a failed detection, or a pose with no usable landmarks.
     */
    override suspend fun detect(bitmap: Bitmap): PoseObservation? {
        if (bitmap.width <= 0 || bitmap.height <= 0) return null
        val crop = cropRect(bitmap.width, bitmap.height)
        val frame = crop?.let {
            // The crop is a new bitmap owned here, so the caller's bitmap is never modified, as
            // PoseDetector requires.
            Bitmap.createBitmap(bitmap, it.left, it.top, it.width, it.height)
        } ?: bitmap
        warnIfUndersized(frame.width, frame.height)
        val pose = try {
            val image = InputImage.fromBitmap(frame, 0)
            detector.await(image)
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Pose detection failed", e)
            return null
        } finally {
            // This also runs on the early return from the catch, so the cropped copy is freed on
            // failure too. The identity check keeps the caller's bitmap from being recycled.
            if (frame !== bitmap) frame.recycle()
        }
        // The offsets and the full frame size let map place joints relative to the original bitmap
        // rather than the crop.
        return map(
            pose = pose,
            inputWidth = frame.width,
            inputHeight = frame.height,
            offsetX = crop?.left ?: 0,
            offsetY = crop?.top ?: 0,
            frameWidth = bitmap.width,
            frameHeight = bitmap.height,
        )
    }

    override fun close() {
        detector.close()
    }

    private fun warnIfUndersized(width: Int, height: Int) {
        // The flag stays set for the life of the instance. For example, a 320x480 input has a
        // short edge of 320, which is below 360, so it warns once.
        if (warnedUndersized) return
        val shortEdge = minOf(width, height)
        if (shortEdge < PoseFeatureFlags.MIN_RECOMMENDED_EDGE_PX) {
            warnedUndersized = true
            SentryLogcatAdapter.w(
                TAG,
                "Detection input is ${width}x$height — short edge $shortEdge is below ML Kit's " +
                    "recommended ${PoseFeatureFlags.MIN_RECOMMENDED_EDGE_PX}px minimum. Expect " +
                    "imprecise joints and dropped frames. Raise PoseFeatureFlags.DETECTION_MAX_EDGE_PX " +
                    "or disable the region of interest."
            )
        }
    }

    private fun cropRect(width: Int, height: Int): PoseGeometry.Crop? {
        val roi = regionOfInterest ?: return null
        return PoseGeometry.cropRect(width, height, roi.left, roi.top, roi.right, roi.bottom)
    }

    private fun map(
        pose: Pose,
        inputWidth: Int,
        inputHeight: Int,
        offsetX: Int,
        offsetY: Int,
        frameWidth: Int,
        frameHeight: Int,
    ): PoseObservation? {
        // An empty landmark list means no person was found.
        if (pose.allPoseLandmarks.isEmpty()) return null

        val joints = mutableMapOf<BodyJoint, DetectedJoint>()
        for ((landmarkType, joint) in LANDMARK_MAP) {
            putLandmark(offsetX, offsetY, frameWidth, frameHeight, joints, joint, pose.getPoseLandmark(landmarkType))
        }

        // Midpoints run after the filtering above, so if either side was dropped, the derived
        // joint is absent too.
        midpoint(joints, BodyJoint.LEFT_SHOULDER, BodyJoint.RIGHT_SHOULDER, BodyJoint.NECK)
        midpoint(joints, BodyJoint.LEFT_HIP, BodyJoint.RIGHT_HIP, BodyJoint.ROOT)

        // This can be empty when every landmark fell below minJointConfidence.
        if (joints.isEmpty()) return null
        // Overall confidence is the mean confidence of the joints that get rendered.
        val rendered = joints.values.filter { it.joint in PoseObservation.RENDERED_JOINTS }
        // With no rendered joints, the observation is still returned with confidence 0.
        val confidence = if (rendered.isEmpty()) 0f else rendered.map { it.confidence }.average().toFloat()
        return PoseObservation(joints, confidence)
    }

    private fun putLandmark(
        offsetX: Int,
        offsetY: Int,
        frameWidth: Int,
        frameHeight: Int,
        joints: MutableMap<BodyJoint, DetectedJoint>,
        joint: BodyJoint,
        landmark: PoseLandmark?,
    ) {
        val detected = landmark ?: return
        if (detected.inFrameLikelihood < minJointConfidence) return
        joints[joint] = DetectedJoint(
            joint = joint,
            x = ((detected.position.x + offsetX) / frameWidth.toFloat()).coerceIn(0f, 1f),
            y = ((detected.position.y + offsetY) / frameHeight.toFloat()).coerceIn(0f, 1f),
            confidence = detected.inFrameLikelihood,
        )
    }

    private fun midpoint(
        joints: MutableMap<BodyJoint, DetectedJoint>,
        left: BodyJoint,
        right: BodyJoint,
        result: BodyJoint,
    ) {
        val leftJoint = joints[left] ?: return
        val rightJoint = joints[right] ?: return
        joints[result] = DetectedJoint(
            joint = result,
            x = ((leftJoint.x + rightJoint.x) / 2f),
            y = ((leftJoint.y + rightJoint.y) / 2f),
            confidence = min(leftJoint.confidence, rightJoint.confidence),
        )
    }

    private companion object {
        const val TAG = "MlKitPoseDetector"

        /**
         * This maps ML Kit landmark types to BodyJoint. NECK and ROOT have no entry because
         * midpoint derives them.
         */
        val LANDMARK_MAP = listOf(
            PoseLandmark.NOSE to BodyJoint.NOSE,
            PoseLandmark.LEFT_EYE to BodyJoint.LEFT_EYE,
            PoseLandmark.RIGHT_EYE to BodyJoint.RIGHT_EYE,
            PoseLandmark.LEFT_EAR to BodyJoint.LEFT_EAR,
            PoseLandmark.RIGHT_EAR to BodyJoint.RIGHT_EAR,
            PoseLandmark.LEFT_SHOULDER to BodyJoint.LEFT_SHOULDER,
            PoseLandmark.RIGHT_SHOULDER to BodyJoint.RIGHT_SHOULDER,
            PoseLandmark.LEFT_ELBOW to BodyJoint.LEFT_ELBOW,
            PoseLandmark.RIGHT_ELBOW to BodyJoint.RIGHT_ELBOW,
            PoseLandmark.LEFT_WRIST to BodyJoint.LEFT_WRIST,
            PoseLandmark.RIGHT_WRIST to BodyJoint.RIGHT_WRIST,
            PoseLandmark.LEFT_HIP to BodyJoint.LEFT_HIP,
            PoseLandmark.RIGHT_HIP to BodyJoint.RIGHT_HIP,
            PoseLandmark.LEFT_KNEE to BodyJoint.LEFT_KNEE,
            PoseLandmark.RIGHT_KNEE to BodyJoint.RIGHT_KNEE,
            PoseLandmark.LEFT_ANKLE to BodyJoint.LEFT_ANKLE,
            PoseLandmark.RIGHT_ANKLE to BodyJoint.RIGHT_ANKLE,
        )
    }
}
