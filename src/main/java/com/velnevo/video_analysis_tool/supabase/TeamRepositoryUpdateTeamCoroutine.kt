/*
 * Updates a team on the server and in the local cache. The name is trimmed and checked first, a
 * newly picked image is uploaded, then the update_team RPC receives the fields, and any cached row
 * is rewritten with the same values. Success, and failures other than TeamException, are recorded
 * as analytics events, and every caught error is rethrown.
 */
package com.velnevo.video_analysis_tool.supabase

import android.util.Log
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun TeamRepository.updateTeamCoroutine(
    teamId: String,
    name: String,
    sport: String?,
    organization: String?,
    newImageLocalPath: String?,
    existingImagePath: String?
) {
    val resolvedName = name.trim()
    // Checked before any upload or network call, so a name such as "   " fails without touching
    // the server.
    if (resolvedName.isEmpty()) throw TeamException.EmptyName

    try {
        // A newly picked image is uploaded; otherwise the existing image is kept
        val finalImage = if (newImageLocalPath != null) {
            uploadTeamImage(newImageLocalPath)
        } else existingImagePath

        MyApplication.supabase.postgrest.rpc("update_team", buildJsonObject {
            put("p_team_id", teamId)
            put("p_name", resolvedName)
            // Optional keys are left out of the payload when the value is null or trimmedOrNull
            // yields null.
            sport?.trimmedOrNull()?.let { put("p_sport", it) }
            organization?.trimmedOrNull()?.let { put("p_organization", it) }
            finalImage?.let { put("p_image_url", it) }
        })

        // Refresh the cached copy of the team when one exists
        teamDao.getById(teamId)?.let { cached ->
            teamDao.upsert(
                cached.copy(
                    name = resolvedName,
                    sport = sport?.trimmedOrNull(),
                    organization = organization?.trimmedOrNull(),
                    imageUrl = finalImage
                )
            )
        }
        logEvent(AnalyticsEvent.TeamUpdateSucceeded)
    } catch (e: Exception) {
        // TeamException errors skip the failure event, but all caught errors are still logged and
        // passed to the caller.
        if (e !is TeamException) logEvent(AnalyticsEvent.TeamUpdateFailed)
        Log.e("TeamRepository", "Update team failed: ${e.message}")
        throw e
    }
}
