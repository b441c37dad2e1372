/*
 * Finds which recording modes a camera supports, as resolution and frame-rate pairs. scan picks a
 * camera by lens facing and builds standard 30 and 60 fps modes for each quality the camera
 * supports, filtered by supportsFrameRate. It then appends high-speed modes that come from the
 * camera's high-speed stream configuration. Callers use bestSupportedSelection to match a saved
 * display name against that list. They use resolveFrameRate to choose the rate to record at.
 */
package com.velnevo.video_analysis_tool.ui.record

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.params.StreamConfigurationMap
import android.util.Log
import android.util.Range
import android.util.Size
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.DynamicRange
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import kotlin.math.abs
import kotlin.math.roundToInt

/** One recording mode a camera offers, named as the settings store it ("HD - 60fps"). */
data class CameraRecordingCapability(
    val displayName: String,
    val quality: Quality,
    val resolution: Size,
    val frameRate: Int,
    val isHighSpeed: Boolean = false,
)

internal object CameraRecordingCapabilities {

    /**
     * Rate used whenever the preferred or high-speed rate cannot be used.
     */
    const val FALLBACK_FRAME_RATE = 30

    private const val TAG = "CameraCapabilities"

    /**
     * Rates above this are high-speed only; rates at or below it are normal-session rates.
     */
    private const val NORMAL_SESSION_MAX_FRAME_RATE = 60

    private val targetFrameRates = listOf(30, 60)
    /**
     * Order matters: standard modes are emitted in this order, each at 30 then 60 fps, so the last
     * standard entry is the highest supported quality.
     */
    private val qualityCandidates = listOf(
        QualityCandidate("SD", Quality.HD),
        QualityCandidate("HD", Quality.FHD),
        QualityCandidate("4K", Quality.UHD),
    )

    fun scan(context: Context, lensFacing: Int): List<CameraRecordingCapability> {
        // get() blocks until the camera provider future completes.
        val cameraProvider = ProcessCameraProvider.getInstance(context).get()
        // A camera whose lensFacing throws is treated as not matching; if no camera matches, the
        // result is empty.
        val cameraInfo = cameraProvider.availableCameraInfos.firstOrNull { it.lensFacingOrFalse(lensFacing) }
            ?: return emptyList()
        return scan(cameraInfo)
    }

    /**
     * Any name other than "Front", including unknown ones, selects the back camera.
     */
    fun lensFacing(cameraName: String): Int =
        if (cameraName == "Front") CameraSelector.LENS_FACING_FRONT
        else CameraSelector.LENS_FACING_BACK

    private fun CameraInfo.lensFacingOrFalse(lensFacing: Int): Boolean =
        runCatching { this.lensFacing == lensFacing }.getOrDefault(false)

    private fun scan(cameraInfo: CameraInfo): List<CameraRecordingCapability> {
        val qualities = QualitySelector.getSupportedQualities(cameraInfo).toSet()
        val camera2CameraInfo = Camera2CameraInfo.from(cameraInfo)
        val streamConfigurationMap = camera2CameraInfo
            .getCameraCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // CameraX ranges come first; the Camera2 auto-exposure target ranges are used only when
        // CameraX reports none.
        val frameRateRanges = cameraInfo.supportedFrameRateRanges.ifEmpty {
            camera2CameraInfo.getCameraCharacteristic(
                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
            )?.toSet().orEmpty()
        }

        val standard = qualityCandidates.flatMap { candidate ->
            val resolution = candidate.quality
                .takeIf { it in qualities }
                ?.let { QualitySelector.getResolution(cameraInfo, it) }
                ?: return@flatMap emptyList()

            // Each supported quality yields up to two entries, one for 30 fps and one for 60 fps.
            targetFrameRates.mapNotNull { targetFrameRate ->
                if (supportsFrameRate(resolution, targetFrameRate, frameRateRanges, streamConfigurationMap)) {
                    CameraRecordingCapability(
                        displayName = "${candidate.label} - ${targetFrameRate}fps",
                        quality = candidate.quality,
                        resolution = resolution,
                        frameRate = targetFrameRate,
                    )
                } else {
                    null
                }
            }
        }

        val highSpeed = highSpeedCapabilities(cameraInfo, streamConfigurationMap)
        // High-speed modes come after all standard modes, which affects the lastOrNull fallback in
        // bestSupportedSelection.
        val capabilities = standard + highSpeed
        Log.d(
            TAG,
            "Camera ${camera2CameraInfo.cameraId}: " +
                capabilities.joinToString {
                    "${it.resolution.width}x${it.resolution.height}@${it.frameRate}" +
                        if (it.isHighSpeed) " (high speed)" else ""
                },
        )
        return capabilities
    }

    /**
     * High-speed capabilities (above [NORMAL_SESSION_MAX_FRAME_RATE] fps) of the given camera.
     */
    fun highSpeedCapabilities(cameraInfo: CameraInfo): List<CameraRecordingCapability> {
        // Reading the characteristic can throw; a failure becomes null, so no high-speed sizes are
        // found.
        val streamConfigurationMap = runCatching {
            Camera2CameraInfo.from(cameraInfo)
                .getCameraCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        }.getOrNull()
        return highSpeedCapabilities(cameraInfo, streamConfigurationMap)
    }

    private fun highSpeedCapabilities(
        cameraInfo: CameraInfo,
        streamConfigurationMap: StreamConfigurationMap?,
    ): List<CameraRecordingCapability> {
        // CameraX's high-speed qualities gate what is offered; the stream configuration map
        // supplies the sizes and frame rates.
        val qualitiesWithHighSpeed = runCatching {
            Recorder.getHighSpeedVideoCapabilities(cameraInfo)
                ?.getSupportedQualities(DynamicRange.SDR)
        }.getOrNull().orEmpty()
        // The stream map alone is not enough; CameraX must also list SDR high-speed qualities
        // before any 120/240 mode is offered.
        if (qualitiesWithHighSpeed.isEmpty()) {
            Log.d(TAG, "CameraX reports no high-speed qualities; not offering 120/240")
            return emptyList()
        }

        val highSpeedVideoSizes = runCatching {
            streamConfigurationMap?.highSpeedVideoSizes
        }.getOrNull().orEmpty()

        return highSpeedVideoSizes.flatMap { size ->
            val candidate = qualityCandidateFor(size) ?: return@flatMap emptyList()
            // A size is kept only if its height maps to a candidate and that candidate's quality
            // is in CameraX's high-speed set.
            if (candidate.quality !in qualitiesWithHighSpeed) return@flatMap emptyList<CameraRecordingCapability>()

            val fpsRanges = runCatching {
                streamConfigurationMap?.getHighSpeedVideoFpsRangesFor(size)
            }.getOrNull().orEmpty()
            // Only fixed ranges above 60 count. For example, [30,120], [120,120] and [240,240]
            // yield 120 and then 240.
            fpsRanges
                .filter { it.lower == it.upper && it.upper > NORMAL_SESSION_MAX_FRAME_RATE }
                .map { it.upper }
                .distinct()
                .sorted()
                .map { frameRate ->
                    CameraRecordingCapability(
                        displayName = "${candidate.label} - ${frameRate}fps",
                        quality = candidate.quality,
                        resolution = size,
                        frameRate = frameRate,
                        isHighSpeed = true,
                    )
                }
        }
    }

    /**
     * Matching uses height alone, so any width with a height of 1080 maps to the "HD" candidate.
     */
    private fun qualityCandidateFor(size: Size): QualityCandidate? = when (size.height) {
        720 -> QualityCandidate("SD", Quality.HD)
        1080 -> QualityCandidate("HD", Quality.FHD)
        2160 -> QualityCandidate("4K", Quality.UHD)
        else -> null
    }

    private fun supportsFrameRate(
        resolution: Size,
        targetFrameRate: Int,
        frameRateRanges: Set<Range<Int>>,
        streamConfigurationMap: StreamConfigurationMap?,
    ): Boolean {
        // An empty range set accepts any rate at this step.
        val supportedByRange = frameRateRanges.isEmpty() ||
            frameRateRanges.any { targetFrameRate in it }
        if (!supportedByRange) return false

        val minFrameDuration = try {
            streamConfigurationMap?.getOutputMinFrameDuration(ImageFormat.PRIVATE, resolution)
        } catch (e: RuntimeException) {
            Log.w(TAG, "Could not read frame duration for $resolution", e)
            null
        }

        // Without a usable frame duration, only an advertised frame rate range counts.
        if (minFrameDuration == null || minFrameDuration == 0L) {
            // If the range set was empty this returns false, so the rate is rejected when there
            // are neither ranges nor a duration.
            return frameRateRanges.any { targetFrameRate in it }
        }

        // The duration is in nanoseconds: 16,666,666 ns gives 60 fps (enough for 60), and
        // 33,333,333 ns gives 30 fps.
        val maximumFrameRate = (1_000_000_000.0 / minFrameDuration).roundToInt()
        return maximumFrameRate >= targetFrameRate
    }

    /**
     * Branches are checked in order. For example, preferred 200 with high-speed rates [120, 240]
     * gives 240. A high-speed selection made while high speed is off falls back to 30.
     */
    fun resolveFrameRate(
        preferredFrameRate: Int,
        selectedIsHighSpeed: Boolean,
        useHighSpeed: Boolean,
        highSpeedRatesAtQuality: List<Int>,
        cameraOffersPreferredRate: Boolean,
    ): Int = when {
        useHighSpeed ->
            highSpeedRatesAtQuality.minByOrNull { abs(it - preferredFrameRate) } ?: preferredFrameRate
        selectedIsHighSpeed -> FALLBACK_FRAME_RATE
        cameraOffersPreferredRate -> preferredFrameRate
        else -> FALLBACK_FRAME_RATE
    }

    fun bestSupportedSelection(
        preferredDisplayName: String,
        capabilities: List<CameraRecordingCapability>,
    ): CameraRecordingCapability? {
        // An exact display-name match wins. Otherwise the last capability is used, which is the
        // last high-speed mode if any exist. An empty list gives null.
        return capabilities.firstOrNull { it.displayName == preferredDisplayName }
            ?: capabilities.lastOrNull()
    }

    private data class QualityCandidate(
        val label: String,
        val quality: Quality,
    )
}
