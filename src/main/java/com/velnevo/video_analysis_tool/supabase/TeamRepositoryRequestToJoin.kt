/*
 * Sends a join request for a team code through the request_to_join_team RPC and turns the first
 * returned row into a receipt. It records a success or failure analytics event, then logs any
 * error and rethrows it.
 */
package com.velnevo.video_analysis_tool.supabase

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import io.github.jan.supabase.postgrest.postgrest
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun TeamRepository.requestToJoin(code: String): TeamJoinReceipt {
    val trimmed = code.trim()
    if (trimmed.isEmpty()) throw TeamException.EmptyCode

    return try {
        val result = MyApplication.supabase.postgrest.rpc(
            "request_to_join_team",
            buildJsonObject { put("p_code", trimmed) }
        )
        val rows: List<Map<String, Any?>> = gson.fromJson(result.data, listMapType)

        // An empty result counts as a failure and goes through the catch block.
        val receipt = rows.firstOrNull()?.let { TeamJoinReceipt.fromMap(it) }
            ?: throw IllegalStateException("The server returned no receipt.")

        logEvent(AnalyticsEvent.TeamJoinRequestSucceeded)
        receipt
    } catch (e: Exception) {
        // A TeamException is logged and rethrown without a failure event.
        if (e !is TeamException) logEvent(AnalyticsEvent.TeamJoinRequestFailed)
        SentryLogcatAdapter.e("TeamRepository", "Request to join failed: ${e.message}")
        throw e
    }
}
