/*
 * Declares the reads and writes on the Athlete table; AthleteDao_Impl carries them out, running
 * each write in its own transaction.
 */
package com.velnevo.video_analysis_tool.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface AthleteDao {
    @Query("SELECT * FROM Athlete")
    suspend fun getAll(): List<Athlete>

    /**
     * Unlike getAll, emits the full list again each time the Athlete table changes.
     */
    @Query("SELECT * FROM Athlete")
    fun getData(): Flow<List<Athlete>>

    /** Throws when no athlete has this id. */
    @Query("SELECT * FROM Athlete WHERE id = :id")
    suspend fun getById(id: Int): Athlete

    /**
     * cloudUuid has no unique constraint in the schema, so LIMIT 1 returns whichever match comes
     * first; the result is null when nothing matches.
     */
    @Query("SELECT * FROM Athlete WHERE cloudUuid = :cloudId LIMIT 1")
    suspend fun getByCloudId(cloudId: String): Athlete?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(athlete: Athlete): Long

    /**
     * With REPLACE, an athlete whose id already exists overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(vararg athletes: Athlete)

    @Update
    suspend fun update(athlete: Athlete)

    @Delete
    suspend fun delete(athlete: Athlete)
}
