package com.velnevo.video_analysis_tool.ui.teams

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * The scope is stored but never read; this only satisfies the effect contract.
 */
private class PauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to release on pause or dispose.
    }

}
