/*
 * Carries the result of handling a failed purchase: an analytics event with its properties and
 * whether to show an error message.
 */
package com.velnevo.video_analysis_tool.ui.paywall

import com.velnevo.video_analysis_tool.services.AnalyticsEvent

data class PurchaseErrorOutcome(
    val event: AnalyticsEvent,
    val properties: Map<String, String>,
    val showsErrorMessage: Boolean,
)
