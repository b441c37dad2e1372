/*
 * Room DAO contract for SharedVideo rows: two lookups, by cloud share id or by video id, and two
 * inserts that replace on a primary key conflict.
 */
package com.velnevo.video_analysis_tool.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SharedVideoDao {
    /**
     * Returns one matching row, or null when none matches.
     */
    @Query("SELECT * FROM SharedVideo WHERE cloudId = :cloudId LIMIT 1")
    suspend fun getByCloudId(cloudId: Int): SharedVideo?

    @Query("SELECT * FROM SharedVideo WHERE videoId = :videoId")
    suspend fun getByVideoId(videoId: Int): List<SharedVideo>

    /**
     * Returns the row id SQLite gave the inserted row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(sharedVideo: SharedVideo): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(vararg sharedVideos: SharedVideo)
}
