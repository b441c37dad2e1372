package com.velnevo.video_analysis_tool.ui.shared

import androidx.compose.ui.graphics.Color

/**
 * Shared chrome colors for the overlay controls: scrims, icon tints,
 * rings and tracks. Kept in one place so the overlay surfaces stay
 * consistent with each other.
 */
object OverlayChrome {

    /** Scrim behind a row of chrome sitting directly on the video preview. */
    val barScrim: Color = Color(0xFF121E24).copy(alpha = 0.5f)

    /** Scrim behind a single overlay icon button or small control. */
    val iconScrim: Color = Color(18, 30, 36).copy(alpha = 0.5f)

    /**
     * Scrim for a toggle *pill/button* (the left-stack record toggles,
     * the modality toggle). Same strength as [iconScrim].
     */
    val toggleScrim: Color = Color(18, 30, 36).copy(alpha = 0.5f)

    /** A selected toggle button/pill — nearly opaque. */
    val toggleScrimSelected: Color = Color(18, 30, 36).copy(alpha = 0.8f)

    /**
     * Scrim for a framed readout/pad panel (telemetry readout,
     * per-sensor reference rows, accuracy pad). A solid, mid-strength
     * fill over the video.
     */
    val panelScrim: Color = Color.Black.copy(alpha = 0.55f)

    /** Thin light outline drawn around a [panelScrim] box. */
    val panelBorder: Color = Color.White.copy(alpha = 0.16f)

    /** Scrim behind the scrubber strip; the same fill as [barScrim]. */
    val scrubStripGround: Color = barScrim

    /** Icon/tint for chrome sitting on a scrim. */
    val icon: Color = Color.White

    /** A disabled icon on the same scrim (e.g. playback start/end of clip). */
    val iconDisabled: Color = Color.White.copy(alpha = 0.4f)

    /**
     * Ring around a held-track drag handle — the same value as
     * [iconDisabled].
     */
    val activeRing: Color = Color.White.copy(alpha = 0.4f)

    /** Dim hairline for an inactive settings track. */
    val trackInactive: Color = Color.White.copy(alpha = 0.3f)

    /**
     * Bottom fade stops for the settings panel: mid stop at 75% opacity,
     * bottom stop at 95%.
     */
    val panelFadeMid: Color = Color(0xFF121E24).copy(alpha = 0.75f)
    /**
     * 0xFF121E24 is the same RGB as Color(18, 30, 36): 0x12 = 18, 0x1E = 30, 0x24 = 36. copy()
     * replaces the FF alpha, so these panel stops differ from barScrim only in strength. For
     * example, 0.95 gives roughly 242 of 255 and 0.75 roughly 191.
     */
    val panelFadeEnd: Color = Color(0xFF121E24).copy(alpha = 0.95f)
}
