// Stand-in for ML Kit's accurate pose-detector options (not served): the detector mode only.
package com.google.mlkit.vision.pose.accurate

class AccuratePoseDetectorOptions private constructor(val detectorMode: Int) {
    class Builder {
        private var detectorMode = 1

        fun setDetectorMode(mode: Int): Builder = apply { detectorMode = mode }

        fun build(): AccuratePoseDetectorOptions = AccuratePoseDetectorOptions(detectorMode)
    }
}
