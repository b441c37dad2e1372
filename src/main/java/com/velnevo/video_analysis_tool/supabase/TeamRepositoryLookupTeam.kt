/*
 * Looks up a team by its trimmed join code through the lookup_team_by_code RPC and returns a
 * preview built from the first row, or null when no row comes back. Server errors are not caught
 * here.
 */
package com.velnevo.video_analysis_tool.supabase

import com.velnevo.video_analysis_tool.MyApplication
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun TeamRepository.lookupTeam(code: String): TeamJoinPreview? {
    val trimmed = code.trim()
    // Blank codes fail before any network call.
    if (trimmed.isEmpty()) throw TeamException.EmptyCode

    val result = MyApplication.supabase.postgrest.rpc(
        "lookup_team_by_code",
        buildJsonObject { put("p_code", trimmed) }
    )
    val rows: List<Map<String, Any?>> = gson.fromJson(result.data, listMapType)

    return rows.firstOrNull()?.let { TeamJoinPreview.fromMap(it) }
}
