package com.velnevo.video_analysis_tool.supabase

import android.os.Bundle
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.services.AnalyticsService
import io.github.jan.supabase.postgrest.result.PostgrestResult
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs a conversation-creating RPC, parses the first returned row with Gson,
 * caches it locally and logs whether opening the conversation succeeded.
 */
internal suspend fun MessagingRepository.getOrCreateConversation(
    call: suspend () -> PostgrestResult,
    type: String
): ChatConversation = withContext(Dispatchers.IO) {
    try {
        val data = call().data
        // Gson decodes the RPC's JSON array. Only the first row is used, and an empty array throws
        // below.
        val rows: List<Map<String, Any?>> = gson.fromJson(data, listMapType)
        val conversation = rows.firstOrNull()?.let { ChatConversation.fromMap(it) }
            ?: throw IllegalStateException("The server returned no conversation.")
        // Cached before success is logged, so a failed local upsert counts as a failed start.
        conversationDao.upsert(conversation.toCached())
        AnalyticsService.logEvent(AnalyticsEvent.ConversationStartSucceeded, Bundle().apply {
            putString("type", type)
        })
        conversation
    } catch (e: Exception) {
        AnalyticsService.logEvent(AnalyticsEvent.ConversationStartFailed, Bundle().apply {
            putString("type", type)
        })
        SentryLogcatAdapter.e("MessagingRepository", "Failed to open $type conversation: ${e.message}")
        // Every failure is logged and reported, then rethrown unchanged to the caller.
        throw e
    }
}
