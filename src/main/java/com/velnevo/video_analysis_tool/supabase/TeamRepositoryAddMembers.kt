/*
 * Adds several users to a team with a single server RPC, then raises the cached member count by
 * the number of ids sent and logs an analytics event.
 */
package com.velnevo.video_analysis_tool.supabase

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add

internal suspend fun TeamRepository.addMembersBody(userIds: List<String>, teamId: String) {
    // An empty list returns before any network call, cache change or event.
    if (userIds.isEmpty()) return
    MyApplication.supabase.postgrest.rpc("add_team_members", buildJsonObject {
        put("p_team_id", teamId)
        putJsonArray("p_user_ids") { userIds.forEach { add(it) } }
    })
    adjustCachedMemberCount(teamId, userIds.size)
    logEvent(AnalyticsEvent.TeamMemberAdded)
}
