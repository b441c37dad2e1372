/*
 * Unit-tests the pure helpers of CameraRecordingCapabilities: resolveFrameRate,
 * bestSupportedSelection and lensFacing, all called with fixed inputs and no camera.
 */
package com.velnevo.video_analysis_tool.ui.record

import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.video.Quality
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordSettingsTest {

    /**
     * Worked cases: 180 is 60 away from both 120 and 240, so the first, 120, wins. With an empty
     * offered list, 240 is kept as asked.
     */
    @Test
    fun frameRateResolution() {
        // High speed picks the nearest offered rate, the first on a tie.
        assertEquals(120, CameraRecordingCapabilities.resolveFrameRate(180, true, true, listOf(120, 240), false))
        assertEquals(240, CameraRecordingCapabilities.resolveFrameRate(240, true, true, listOf(120, 240), false))
        assertEquals(240, CameraRecordingCapabilities.resolveFrameRate(240, true, true, emptyList(), false))
        // A high-speed pick bound without high speed falls back to 30.
        assertEquals(30, CameraRecordingCapabilities.resolveFrameRate(240, true, false, emptyList(), true))
        // This call and the next differ only in the last argument: with true, 60 is kept; with
        // false, the result falls back to 30.
        assertEquals(60, CameraRecordingCapabilities.resolveFrameRate(60, false, false, emptyList(), true))
        assertEquals(30, CameraRecordingCapabilities.resolveFrameRate(60, false, false, emptyList(), false))
    }

    @Test
    fun selectionKeepsAKnownNameElseTheLastCapability() {
        val size = Size(1920, 1080)
        val hd30 = CameraRecordingCapability("HD - 30fps", Quality.FHD, size, 30)
        val hd60 = CameraRecordingCapability("HD - 60fps", Quality.FHD, size, 60)
        val hd240 = CameraRecordingCapability("HD - 240fps", Quality.FHD, size, 240, isHighSpeed = true)
        val all = listOf(hd30, hd60, hd240)
        assertEquals(hd60, CameraRecordingCapabilities.bestSupportedSelection("HD - 60fps", all))
        // "4K - 60fps" names no capability in the list, so the last one, hd240, is chosen; with an
        // empty list there is nothing to choose and the result is null.
        assertEquals(hd240, CameraRecordingCapabilities.bestSupportedSelection("4K - 60fps", all))
        assertNull(CameraRecordingCapabilities.bestSupportedSelection("HD - 30fps", emptyList()))
        assertEquals(CameraSelector.LENS_FACING_FRONT, CameraRecordingCapabilities.lensFacing("Front"))
        // The name is matched case-sensitively, so lowercase "front" gives the back lens.
        assertEquals(CameraSelector.LENS_FACING_BACK, CameraRecordingCapabilities.lensFacing("front"))
    }
}
