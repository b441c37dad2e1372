package com.velnevo.video_analysis_tool.ui.editor

/**
 * Rate-limits scrub haptics: emits only for slow frame steps, and at most once per
 * [minimumIntervalMs].
 */
class ScrubHapticGate(
    private val minimumIntervalMs: Long = 1_000L / 60L,
) {
    private var lastHapticTimeMs: Long? = null

    fun shouldEmit(slowFrameSteps: Long, nowMs: Long): Boolean {
        if (slowFrameSteps == 0L) return false
        val previous = lastHapticTimeMs
        // A clock that went backwards does not suppress; it emits and restarts the interval. The
        // default is 16 ms, one 60 Hz frame.
        if (previous != null && nowMs >= previous && nowMs - previous < minimumIntervalMs) {
            return false
        }
        lastHapticTimeMs = nowMs
        return true
    }

    fun reset() {
        lastHapticTimeMs = null
    }
}
