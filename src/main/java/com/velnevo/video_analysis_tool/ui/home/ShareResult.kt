/*
 * Closed set of share-attempt results: none tried, all or some succeeded, all failed, or videos
 * not synced.
 */
package com.velnevo.video_analysis_tool.ui.home

// Result of a share attempt
sealed class ShareResult {
    object NoAttempt : ShareResult()
    data class AllSuccess(val athleteNames: List<String>) : ShareResult()
    /**
     * failureReasons defaults to empty, so reasons are optional alongside the failed list.
     */
    data class PartialSuccess(
        val succeeded: List<String>,
        val failed: List<String>,
        val failureReasons: Map<String, String> = emptyMap()
    ) : ShareResult()
    data class AllFailed(
        val reason: String,
        val details: Map<String, String> = emptyMap()
    ) : ShareResult()
    data class NotSynced(val videoTitles: List<String>) : ShareResult()
}
