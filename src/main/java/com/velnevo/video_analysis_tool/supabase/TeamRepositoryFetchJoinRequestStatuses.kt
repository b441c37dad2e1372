package com.velnevo.video_analysis_tool.supabase

import com.velnevo.video_analysis_tool.MyApplication
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.sentry.android.core.SentryLogcatAdapter

/**
 * Returns the resolved (non-pending) status of each given join request, keyed by lower-cased request id.
 * Any failure is logged and yields an empty map.
 */
suspend fun TeamRepository.fetchJoinRequestStatuses(requestIds: List<String>): Map<String, String> {
    // No query is sent for an empty id list.
    if (requestIds.isEmpty()) return emptyMap()

    return try {
        val result = MyApplication.supabase.from("team_join_requests")
            .select(Columns.list("id", "status")) {
                filter {
                    isIn("id", requestIds)
                }
            }
        val rows: List<Map<String, Any?>> = gson.fromJson(result.data, listMapType)

        rows.mapNotNull { row ->
            val id = row["id"]?.toString() ?: return@mapNotNull null
            // Rows lacking an id or status are skipped instead of failing the whole batch.
            val status = row["status"]?.toString() ?: return@mapNotNull null
            // Pending rows are dropped, so a missing key means pending or not found. Callers must
            // lower-case ids before lookup.
            if (status == "PENDING") null else id.lowercase() to status
        }.toMap()
    } catch (e: Exception) {
        SentryLogcatAdapter.e("TeamRepository", "Fetch join request statuses failed: ${e.message}")
        emptyMap()
    }
}
