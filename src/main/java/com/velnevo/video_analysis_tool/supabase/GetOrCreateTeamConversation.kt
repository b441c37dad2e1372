/*
 * Asks the database, through the shared Supabase client's PostgREST rpc, for a team's
 * conversation.
 */
package com.velnevo.video_analysis_tool.supabase

import com.velnevo.video_analysis_tool.MyApplication
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The JSON key p_team_id must match the database function's argument name, and the rpc result is
 * returned as is.
 */
suspend fun getOrCreateTeamConversation(teamId: String) =
    MyApplication.supabase.postgrest.rpc(
        "get_or_create_team_conversation",
        parameters = buildJsonObject { put("p_team_id", teamId) }
    )
