/*
 * Declares the local chat cache. Messages are upserted by id, read back newest first for one
 * conversation, paged backwards by timestamp, and cleared all at once.
 */
package com.velnevo.video_analysis_tool.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.util.Date

@Dao
interface CachedChatMessageDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(message: CachedChatMessage)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(messages: List<CachedChatMessage>)

    @Query("SELECT * FROM CachedChatMessage WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): CachedChatMessage?

    @Query("SELECT * FROM CachedChatMessage WHERE conversationId = :conversationId ORDER BY createdAt DESC LIMIT :limit")
    suspend fun getLatest(conversationId: String, limit: Int): List<CachedChatMessage>

    /**
     * Matches only messages strictly earlier than before. With messages at times 10, 9 and 8,
     * before = 9 and limit 2 returns only the message at 8; a message stamped exactly at before is
     * left out.
     */
    @Query("SELECT * FROM CachedChatMessage WHERE conversationId = :conversationId AND createdAt < :before ORDER BY createdAt DESC LIMIT :limit")
    suspend fun getBefore(conversationId: String, before: Date, limit: Int): List<CachedChatMessage>

    /**
     * Removes the messages of every conversation, not just one.
     */
    @Query("DELETE FROM CachedChatMessage")
    suspend fun deleteAll()
}
