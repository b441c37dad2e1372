/*
 * Room DAO contract for the Tag table. It offers a one-shot read and a Flow read of all tags,
 * exact and case-insensitive lookups by name, replacing inserts, and delete by key.
 */
package com.velnevo.video_analysis_tool.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TagDao {
    @Query("SELECT * FROM Tag")
    suspend fun getAll(): List<Tag>

    /**
     * The Flow emits the current tags and then again after changes to Tag.
     */
    @Query("SELECT * FROM Tag")
    fun getAllAsFlow(): Flow<List<Tag>>

    /**
     * Matching is case-sensitive: "Run" does not find "run".
     */
    @Query("SELECT * FROM Tag WHERE name = :name LIMIT 1")
    suspend fun getByName(name: String): Tag?

    @Query("SELECT * FROM Tag WHERE name = :name COLLATE NOCASE LIMIT 1")
    suspend fun getByNameIgnoreCase(name: String): Tag?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(tag: Tag): Long

    /**
     * The vararg and List overloads behave the same way and differ only in how callers pass the
     * tags.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(vararg tags: Tag)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(tags: List<Tag>)

    /**
     * Removes the row whose id equals the tag's id.
     */
    @Delete
    suspend fun delete(tag: Tag)
}
