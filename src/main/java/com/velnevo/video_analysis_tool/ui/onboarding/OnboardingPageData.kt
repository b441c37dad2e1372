package com.velnevo.video_analysis_tool.ui.onboarding

// ────────────────────────────────────────────────────────────────────────────────
//  Data classes
// ────────────────────────────────────────────────────────────────────────────────

data class OnboardingPageData(
    val title: String,
    val description: String,
    val imageRes: Int,
    val buttonText: String = "Next"
)
