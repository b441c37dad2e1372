/*
 * Creates a team: it validates the name, optionally uploads an image, calls the create_team RPC,
 * decodes the first returned row, caches it and logs success. Any exception inside the try is
 * reported to Sentry and rethrown to the caller.
 */
package com.velnevo.video_analysis_tool.supabase

import android.os.Bundle
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun TeamRepository.createTeamBody(
    name: String,
    imageLocalPath: String?,
    sport: String?,
    organization: String?,
    suggestedCode: String?
): Team {
    val trimmedName = name.trim()
    // This check sits outside the try, so a blank name throws without Sentry or failure logging.
    if (trimmedName.isEmpty()) throw TeamException.EmptyName
    try {
        // The upload runs first so that its URL can go in the RPC, and an upload error stops the
        // creation.
        val imageURL = imageLocalPath?.let { uploadTeamImage(it) }
        // Direct RPC; decode the first returned row.
        val result = MyApplication.supabase.postgrest.rpc("create_team", buildJsonObject {
            put("p_name", trimmedName)
            // An optional field is sent only when trimmedOrNull returns non-null.
            sport?.trimmedOrNull()?.let { put("p_sport", it) }
            organization?.trimmedOrNull()?.let { put("p_organization", it) }
            imageURL?.let { put("p_image_url", it) }
            suggestedCode?.trimmedOrNull()?.let { put("p_join_code", it) }
        })
        val rows: List<Map<String, Any?>> = gson.fromJson(result.data, listMapType)
        // An empty row list becomes an IllegalStateException, which is logged as a failure.
        val team = rows.firstOrNull()?.let { Team.fromMap(it) }
            ?: throw IllegalStateException("The server returned no team.")
        // Cache the new team locally.
        teamDao.upsert(team.toCached())
        logEvent(AnalyticsEvent.TeamCreateSucceeded, Bundle().apply {
            putBoolean("has_image", imageURL != null)
        })
        return team
    } catch (e: Exception) {
        if (e !is TeamException) logEvent(AnalyticsEvent.TeamCreateFailed)
        SentryLogcatAdapter.e("TeamRepository", "Create team failed: ${e.message}")
        throw e
    }
}
