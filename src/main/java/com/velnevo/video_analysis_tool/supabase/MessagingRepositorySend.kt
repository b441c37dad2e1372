package com.velnevo.video_analysis_tool.supabase

import android.os.Bundle
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.services.AnalyticsService
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.result.PostgrestResult
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Execute a PostgREST RPC and return the raw [PostgrestResult] (status + body). */
private suspend fun MessagingRepository.executeRpc(
    functionName: String,
    params: JsonObject
): PostgrestResult = MyApplication.supabase.postgrest.rpc(functionName, params)

private suspend fun MessagingRepository.sendViaRpc(
    functionName: String,
    params: JsonElement
): ChatMessageData {
    // The body is a JSON string, decoded generically and then mapped into ChatMessageData.
    val jsonStr = executeRpc(functionName, params.jsonObject).data
    val map = gson.fromJson(jsonStr, mapType) as Map<String, Any?>
    return ChatMessageData.fromMap(map)
}

internal suspend fun MessagingRepository.sendMessage(
    outgoingMessageContent: OutgoingMessageContent,
    conversationId: String
): ChatMessageData {
    // Read once so the attempt, success and failure events all carry the same kind tag.
    val kind = outgoingMessageContent.analyticsKind
    AnalyticsService.logEvent(AnalyticsEvent.MessageSendAttempted, Bundle().apply {
        putString("kind", kind)
    })
    return try {
        val message = when (outgoingMessageContent) {
            is OutgoingMessageContent.Text -> sendViaRpc("send_message", buildJsonObject {
                put("p_conversation_id", conversationId)
                put("p_body", outgoingMessageContent.body)
            })
            is OutgoingMessageContent.Video -> sendViaRpc("send_message", buildJsonObject {
                put("p_conversation_id", conversationId)
                // A null caption leaves the key out of the payload rather than sending a JSON
                // null.
                outgoingMessageContent.caption?.let { put("p_body", it) }
                put("p_video_uuid", outgoingMessageContent.videoUuid)
            })
            is OutgoingMessageContent.TeamInvite -> sendViaRpc("send_team_invite", buildJsonObject {
                put("p_conversation_id", conversationId)
                put("p_team_id", outgoingMessageContent.teamId)
            })
        }
        // Runs only after the RPC returned; a throw here is reported as a send failure.
        cacheOutgoing(message)
        AnalyticsService.logEvent(AnalyticsEvent.MessageSendSucceeded, Bundle().apply {
            putString("kind", kind)
        })
        message
    } catch (e: Exception) {
        AnalyticsService.logEvent(AnalyticsEvent.MessageSendFailed, Bundle().apply {
            putString("kind", kind)
            putString("error_type", MessagingRepository.classifyError(e))
        })
        SentryLogcatAdapter.e("MessagingRepository", "Message send failed ($kind): ${e.message}")
        // Rethrown so callers still see the error after it is logged and counted.
        throw e
    }
}
