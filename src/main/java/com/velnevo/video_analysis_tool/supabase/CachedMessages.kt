package com.velnevo.video_analysis_tool.supabase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Date

/**
 * Runs on the IO dispatcher. A null before reads the latest page; otherwise it reads the page
 * before that date.
 */
internal suspend fun MessagingRepository.cachedMessages(
    conversationId: String,
    before: Date?,
    limit: Int
): List<ChatMessageData> = withContext(Dispatchers.IO) {
    val entities = if (before != null) {
        messageDao.getBefore(conversationId, before, limit)
    } else {
        messageDao.getLatest(conversationId, limit)
    }
    entities.map { ChatMessageData.fromCached(it) }
}
