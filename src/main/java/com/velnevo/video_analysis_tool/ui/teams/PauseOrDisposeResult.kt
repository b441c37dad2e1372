/*
 * Supplies the result object for a resume/pause lifecycle effect and keeps the effect scope, which
 * is itself a LifecycleOwner.
 */
package com.velnevo.video_analysis_tool.ui.teams

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private class PauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope
): LifecyclePauseOrDisposeEffectResult {
    // Nothing to clean up on pause or dispose.
    override fun runPauseOrOnDisposeEffect() {
        // The scope is only bound to a local LifecycleOwner here, and nothing else runs.
        val owner: LifecycleOwner = scope
    }
}
