/*
 * Defines the three roles offered during onboarding, each pairing a lowercase rawValue with the
 * title, subtitle and icon shown for it. PendingOnboardingSelections.selectedRole is a String, so
 * a chosen role is kept there as its rawValue rather than as the enum.
 */
package com.velnevo.video_analysis_tool.ui.onboarding

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsRun
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.ui.graphics.vector.ImageVector

// ────────────────────────────────────────────────────────────────────────────────
//  Role definitions
// ────────────────────────────────────────────────────────────────────────────────

enum class OnboardingRole(
    val rawValue: String,
    val title: String,
    val subtitle: String,
    val icon: ImageVector
) {
    /**
     * Each rawValue is the lowercase form of its title, e.g. Coach to coach.
     */
    Coach(
        rawValue = "coach",
        title = "Coach",
        subtitle = "I record, analyze, and share videos with my athletes.",
        icon = Icons.Filled.Groups
    ),
    Athlete(
        rawValue = "athlete",
        title = "Athlete",
        subtitle = "I receive and review videos from my coach.",
        icon = Icons.Filled.DirectionsRun
    ),
    /**
     * Other covers users who are neither coach nor athlete.
     */
    Other(
        rawValue = "other",
        title = "Other",
        subtitle = "Something else — I'll explore on my own.",
        icon = Icons.Filled.HelpOutline
    )
}
