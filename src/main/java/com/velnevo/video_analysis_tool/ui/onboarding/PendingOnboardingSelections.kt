package com.velnevo.video_analysis_tool.ui.onboarding

// ────────────────────────────────────────────────────────────────────────────────
//  Shared holder for onboarding selections.
//
//  selectedRole      — raw value of the chosen role.
//
//  pendingConnectionCode + coachProfileSnapshot — the entered connection code
//                      and the matching coach's profile.
// ────────────────────────────────────────────────────────────────────────────────

object PendingOnboardingSelections {
    @Volatile var selectedRole: String? = null
    @Volatile var pendingConnectionCode: String? = null
    @Volatile var coachProfileSnapshot: CoachProfileSnapshot? = null

    fun clearRoleSelection() {
        selectedRole = null
    }

    /**
     * The code and snapshot are cleared together so a snapshot never outlives its code, and the
     * selected role stays.
     */
    fun clearConnectionSelection() {
        pendingConnectionCode = null
        coachProfileSnapshot = null
    }

    fun clearAll() {
        selectedRole = null
        pendingConnectionCode = null
        coachProfileSnapshot = null
    }
}
