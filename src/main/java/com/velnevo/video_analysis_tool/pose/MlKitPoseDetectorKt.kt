/*
 * Bridges ML Kit's callback-based task into a suspend call that returns the Pose or throws the
 * detection error.
 */
@file:JvmName("MlKitPoseDetectorKt")

package com.velnevo.video_analysis_tool.pose

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.Pose
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * The isActive checks drop a result arriving after cancellation instead of resuming a completed
 * continuation.
 */
internal suspend fun com.google.mlkit.vision.pose.PoseDetector.await(image: InputImage): Pose =
    suspendCancellableCoroutine { cont ->
        process(image)
            .addOnSuccessListener { result ->
                if (cont.isActive) cont.resume(result)
            }
            .addOnFailureListener { error ->
                if (cont.isActive) cont.resumeWithException(error)
            }
    }
