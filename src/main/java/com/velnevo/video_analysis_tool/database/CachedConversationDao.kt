/*
 * Room data access for the cached conversation table: reads the whole cache or one row by id,
 * writes rows keyed by id, and clears the table.
 */
package com.velnevo.video_analysis_tool.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CachedConversationDao {

    /**
     * Most recent activity comes first; SQLite sorts NULL lastMessageAt rows last under DESC.
     */
    @Query("SELECT * FROM cached_conversations ORDER BY lastMessageAt DESC")
    suspend fun getAll(): List<CachedConversation>

    @Query("SELECT * FROM cached_conversations WHERE id = :id")
    suspend fun getById(id: String): CachedConversation?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(conversations: List<CachedConversation>)

    /**
     * REPLACE overwrites an existing row with the same id in full.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(conversation: CachedConversation)

    @Query("DELETE FROM cached_conversations")
    suspend fun deleteAll()
}
