/*
 * Declares three insert-only DAO contracts, for Message, ReviewTracker and UpdateData. Each takes
 * any number of rows and replaces a stored row whose primary key matches.
 */
package com.velnevo.video_analysis_tool.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy

/** The tables below are only written by DataMigrator. */
@Dao
interface MessageDao {
    /**
     * A Message whose localId matches a stored row overwrites that row. A call with no arguments
     * writes nothing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(vararg messages: Message)
}

@Dao
interface ReviewTrackerDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(vararg reviewTrackers: ReviewTracker)
}

@Dao
interface UpdateDataDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(vararg updateData: UpdateData)
}
