/*
 * Caches teams in the cached_teams table: lookups by id or sorted by name ignoring case, upserts
 * that overwrite the row with the same id, deletes, and a full replacement.
 */
package com.velnevo.video_analysis_tool.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface CachedTeamDao {
    @Query("SELECT * FROM cached_teams ORDER BY name COLLATE NOCASE ASC")
    suspend fun getAll(): List<CachedTeam>

    @Query("SELECT * FROM cached_teams WHERE id = :id")
    suspend fun getById(id: String): CachedTeam?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(team: CachedTeam)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(teams: List<CachedTeam>)

    @Query("DELETE FROM cached_teams WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM cached_teams")
    suspend fun deleteAll()

    /**
     * Runs the delete and insert as one transaction, so if the insert throws, the delete is rolled
     * back and the old rows stay.
     */
    @Transaction
    suspend fun replaceAll(teams: List<CachedTeam>) {
        deleteAll()
        upsertAll(teams)
    }
}
