package com.velnevo.video_analysis_tool.supabase

import android.os.Bundle
import android.util.Log
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.Locale

/**
 * Calls the `set_team_join_code` RPC. Passing [code] = null asks the server to generate
 * a fresh code; a custom [code] is trimmed, upper-cased and its format validated
 * client-side first. Returns the code reported by the server (falling back to the
 * requested one) and mirrors it into the cached team row.
 */
suspend fun TeamRepository.setJoinCode(
    teamId: String,
    code: String?
): String {
    // Blank or whitespace-only input becomes null and so requests a server-generated code;
    // Locale.ROOT keeps upper-casing independent of the device language.
    val trimmed = code?.trim()?.takeIf { it.isNotEmpty() }?.uppercase(Locale.ROOT)
    if (trimmed != null && !TeamJoinCode.isValidFormat(trimmed)) {
        throw TeamException.InvalidCode
    }

    return try {
        val response = MyApplication.supabase.postgrest.rpc(
            "set_team_join_code",
            buildJsonObject {
                put("p_team_id", teamId)
                // p_code is left out rather than sent as null when the server should generate the
                // code.
                if (trimmed != null) put("p_code", trimmed)
            }
        )
        val saved = decodeScalarString(response.data) ?: trimmed ?: ""
        // Only an already-cached team row is updated; none is inserted.
        teamDao.getById(teamId)?.let { row -> teamDao.upsert(row.copy(joinCode = saved)) }
        logEvent(
            AnalyticsEvent.TeamCodeUpdateSucceeded,
            Bundle().apply { putBoolean("regenerated", trimmed == null) }
        )
        saved
    } catch (e: Exception) {
        // TeamException failures are not recorded as update-failed events but are still logged and
        // rethrown.
        if (e !is TeamException) {
            logEvent(AnalyticsEvent.TeamCodeUpdateFailed)
        }
        Log.e("TeamRepository", "Set join code failed: ${e.message}")
        throw e
    }
}
