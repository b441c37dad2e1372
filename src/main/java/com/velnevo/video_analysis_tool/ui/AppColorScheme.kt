package com.velnevo.video_analysis_tool.ui

import androidx.compose.ui.graphics.Color

/**
 * Defines a complete set of semantic color roles for a theme.
 */
data class AppColorScheme(
    val isDark: Boolean,

    // Borders against dark background
    val borderDark: Color,

    // Visible divider between sections
    val divider: Color,

    // Linked state
    val linked: Color,

    // Not-linked state
    val notLinked: Color,

    // Transient in-progress state
    val pending: Color,

    val blueSecondary: Color,

    val recordingDot: Color,

    // Dropdown menu container surface
    val dropdownBackground: Color,

    // Bottom sheet container background
    val bottomSheetBackground: Color,

    val planGold: Color,

    val planSilver: Color,

    val planBronze: Color,

    // Light text on dark surfaces
    val lightText: Color,

    // Active / selected UI state
    val selectedState: Color,

    val iconTint: Color,

    // Primary action button color
    val primaryButton: Color,

    val semiTransparentBackground: Color,

    val semiTransparentWhite: Color,

    // Floating banner background
    val bannerBackground: Color
)
