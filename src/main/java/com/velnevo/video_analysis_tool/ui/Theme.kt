/*
 * Defines the app's light and dark colour sets and applies them. VisualEyesTheme switches both the
 * app's own AppColorScheme and a Material 3 colour scheme from one dark flag. It provides the app
 * scheme through LocalAppColors and the Material scheme through MaterialTheme, so AppTheme.colors
 * and MaterialTheme.colorScheme always agree on light or dark inside its content.
 */
package com.velnevo.video_analysis_tool.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

/** Border of outlined controls on a dark background. */
val darkBorder = Color(0xFF3A3F47)

/** Border and tint of items whose connection is still pending. */
val pendingBorderColor = Color(0xFFF5A524)

/** Brand colours read directly, outside the colour scheme. */
object VisualEyesTheme {
    val BlueLight = Color(0xFF4DA3FF)
    val Black = Color(0xFF0B0D10)
}

/**
 * The pending role reuses pendingBorderColor in both schemes, so that tint is the same in light
 * and dark mode.
 */
val LightAppColorScheme = AppColorScheme(
    isDark = false,
    borderDark = Color(0xFFD0D4DA),
    divider = Color(0xFFE3E6EA),
    linked = Color(0xFF10B981),
    notLinked = Color(0xFF9CA3AF),
    pending = pendingBorderColor,
    blueSecondary = Color(0xFF1E6FD9),
    recordingDot = Color(0xFFEF4444),
    dropdownBackground = Color(0xFFFFFFFF),
    bottomSheetBackground = Color(0xFFF6F7F9),
    planGold = Color(0xFFD4A017),
    planSilver = Color(0xFFA8B0B9),
    planBronze = Color(0xFFB87333),
    lightText = Color(0xFF4B5563),
    selectedState = Color(0xFF2E7DF6),
    iconTint = Color(0xFF1F2937),
    primaryButton = Color(0xFF2E7DF6),
    semiTransparentBackground = Color(0x99000000),
    semiTransparentWhite = Color(0xB3FFFFFF),
    bannerBackground = Color(0xFFE8F1FE)
)

/**
 * Here blueSecondary and selectedState both take VisualEyesTheme.BlueLight, while the light scheme
 * gives them separate values.
 */
val DarkAppColorScheme = AppColorScheme(
    isDark = true,
    borderDark = darkBorder,
    divider = Color(0xFF2A2E35),
    linked = Color(0xFF34D399),
    notLinked = Color(0xFF6B7280),
    pending = pendingBorderColor,
    blueSecondary = VisualEyesTheme.BlueLight,
    recordingDot = Color(0xFFEF4444),
    dropdownBackground = Color(0xFF1C1F24),
    bottomSheetBackground = Color(0xFF15181C),
    planGold = Color(0xFFD4A017),
    planSilver = Color(0xFFA8B0B9),
    planBronze = Color(0xFFB87333),
    lightText = Color(0xFFE5E7EB),
    selectedState = VisualEyesTheme.BlueLight,
    iconTint = Color(0xFFE5E7EB),
    primaryButton = Color(0xFF2E7DF6),
    semiTransparentBackground = Color(0x99000000),
    semiTransparentWhite = Color(0x33FFFFFF),
    bannerBackground = Color(0xFF1A2A40)
)

/**
 * The default applies to any read outside VisualEyesTheme, which therefore gets the light scheme.
 * Because the local is static, providing a different scheme recomposes the whole provided content
 * rather than tracking individual readers.
 */
val LocalAppColors = staticCompositionLocalOf { LightAppColorScheme }

/** The app's own colour roles, beside MaterialTheme's. */
object AppTheme {
    /**
     * The getter reads the composition local on each call, so it returns whichever scheme the
     * nearest VisualEyesTheme provided.
     */
    val colors: AppColorScheme
        @Composable
        @ReadOnlyComposable
        get() = LocalAppColors.current
}

/**
 * Only the listed roles are set; every other Material role keeps the library's light defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF2E7DF6),
    secondary = Color(0xFF1E6FD9),
    background = Color(0xFFFFFFFF),
    surface = Color(0xFFFFFFFF),
    onBackground = Color(0xFF111827),
    onSurface = Color(0xFF111827),
    error = Color(0xFFDC2626)
)

/**
 * Only the listed roles are set; every other Material role keeps the library's dark defaults.
 */
private val DarkColors = darkColorScheme(
    primary = VisualEyesTheme.BlueLight,
    secondary = Color(0xFF2E7DF6),
    background = VisualEyesTheme.Black,
    surface = Color(0xFF121417),
    onBackground = Color(0xFFF3F4F6),
    onSurface = Color(0xFFF3F4F6),
    error = Color(0xFFF87171)
)

/**
 * By default darkTheme follows the system setting, and the dark or light choice is re-evaluated on
 * recomposition.
 */
@Composable
fun VisualEyesTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // The same darkTheme flag picks both schemes, so the app colours and the Material colours
    // never mix modes.
    CompositionLocalProvider(LocalAppColors provides if (darkTheme) DarkAppColorScheme else LightAppColorScheme) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            content = content
        )
    }
}

/** Style of inline text links: the small body style, semibold and underlined. */
fun Typography.getLinkStyle(): TextStyle =
    bodySmall.copy(fontWeight = FontWeight.SemiBold, textDecoration = TextDecoration.Underline)
