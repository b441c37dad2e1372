/*
 * Holds a coach's user ID plus optional name, sport and organization.
 */
package com.velnevo.video_analysis_tool.ui.onboarding

data class CoachProfileSnapshot(
    val userID: String,
    val name: String?,
    val sport: String?,
    val organization: String?
)
