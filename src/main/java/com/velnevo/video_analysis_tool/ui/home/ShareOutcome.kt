/*
 * Records the user ids a share reached and a failure message per user, deriving status flags from
 * both.
 */
package com.velnevo.video_analysis_tool.ui.home

data class ShareOutcome(
    val successUserIds: List<String> = emptyList(),
    val failures: Map<String, String> = emptyMap() // user id to error message
) {
    /**
     * An empty outcome is neither allSucceeded nor allFailed.
     */
    val allSucceeded: Boolean
        get() = failures.isEmpty() && successUserIds.isNotEmpty()
    val anySucceeded: Boolean
        get() = successUserIds.isNotEmpty()
    val allFailed: Boolean
        get() = successUserIds.isEmpty() && failures.isNotEmpty()
}
