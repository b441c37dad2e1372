/*
 * Wraps the moderation calls to Supabase remote procedures: blocking and unblocking users, listing
 * blocked users, and reporting users or messages. Each suspend method switches to the IO
 * dispatcher before using the shared client from MyApplication. User and message IDs are
 * lowercased before sending. Only the blocked-ID query returns data, which it parses with Gson.
 */
package com.velnevo.video_analysis_tool.supabase

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velnevo.video_analysis_tool.MyApplication
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ModerationRepository {

    companion object {
        const val TAG = "ModerationRepository"
    }

    private val gson = Gson()
    /**
     * TypeToken keeps the generic list-of-maps type, which Gson needs and which erasure would
     * otherwise lose at runtime.
     */
    private val listMapType: Type = object : TypeToken<List<Map<String, Any?>>>() {}.type

    suspend fun blockUser(userId: String): Unit = withContext(Dispatchers.IO) {
        MyApplication.supabase.postgrest.rpc("block_user", buildJsonObject {
            put("p_user_id", userId.lowercase())
        })
    }

    suspend fun unblockUser(userId: String): Unit = withContext(Dispatchers.IO) {
        MyApplication.supabase.postgrest.rpc("unblock_user", buildJsonObject {
            put("p_user_id", userId.lowercase())
        })
    }

    suspend fun fetchBlockedUserIds(): Set<String> = withContext(Dispatchers.IO) {
        val raw = MyApplication.supabase.postgrest.rpc("get_blocked_user_ids")
        val rows: List<Map<String, Any?>> = gson.fromJson(raw.data, listMapType)
        // Rows with a missing, null or empty blocked_id are dropped, and the Set removes
        // duplicates, so [{"blocked_id":"a"},{"blocked_id":""},{"blocked_id":"a"}] yields {"a"}.
        rows.mapNotNull { it["blocked_id"]?.toString()?.takeIf { s -> s.isNotEmpty() } }.toSet()
    }

    suspend fun reportUser(
        userId: String,
        reason: ReportReason,
        details: String?,
    ): Unit = withContext(Dispatchers.IO) {
        MyApplication.supabase.postgrest.rpc("report_user", buildJsonObject {
            put("p_user_id", userId.lowercase())
            put("p_reason", reason.wire)
            // Null or whitespace-only details leave out p_details entirely instead of sending an
            // empty string.
            details?.trim()?.takeIf { it.isNotEmpty() }?.let { put("p_details", it) }
        })
    }

    suspend fun reportMessage(
        messageId: String,
        reason: ReportReason,
        details: String?,
    ): Unit = withContext(Dispatchers.IO) {
        MyApplication.supabase.postgrest.rpc("report_message", buildJsonObject {
            put("p_message_id", messageId.lowercase())
            put("p_reason", reason.wire)
            details?.trim()?.takeIf { it.isNotEmpty() }?.let { put("p_details", it) }
        })
    }
}
