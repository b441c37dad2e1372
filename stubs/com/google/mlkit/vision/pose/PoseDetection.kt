// Stand-in for ML Kit pose detection's client (not served): without the model, every pose it reports has no landmarks, which callers read as "no person found".
package com.google.mlkit.vision.pose

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.accurate.AccuratePoseDetectorOptions
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions

interface PoseDetector {
    fun process(image: InputImage): Task<Pose>
    fun close()
}

object PoseDetection {
    @JvmStatic
    fun getClient(options: PoseDetectorOptions): PoseDetector = ModelLessPoseDetector()

    @JvmStatic
    fun getClient(options: AccuratePoseDetectorOptions): PoseDetector = ModelLessPoseDetector()
}

/** No pose model is available here: each frame yields a pose with no landmarks. */
private class ModelLessPoseDetector : PoseDetector {
    @Volatile
    private var closed = false

    override fun process(image: InputImage): Task<Pose> =
        if (closed) Tasks.forException(IllegalStateException("Pose detector is closed"))
        else Tasks.forResult(Pose(emptyList()))

    override fun close() {
        closed = true
    }
}
