/*
 * Room DAO contract for the Video table. It covers whole-table reads, filtered reads that drive
 * uploads, lookups by id, cloud id, path or athlete, a Flow of all videos, whole-row insert,
 * update and delete, and single-column setters.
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
interface VideoDao {
    /**
     * Includes rows with deleted set.
     */
    @Query("SELECT * FROM Video")
    suspend fun getAll(): List<Video>

    @Query("SELECT * FROM Video WHERE deleted = 0")
    suspend fun getAllNotDeleted(): List<Video>

    /** Own live videos whose file has not reached the cloud yet. */
    @Query("SELECT * FROM Video WHERE videoUploaded = 0 AND deleted = 0 AND shared = 0")
    suspend fun getAllNotUploaded(): List<Video>

    /** Videos shared with this user that are not yet known to be uploaded by their owner. */
    @Query("SELECT * FROM Video WHERE shared = 1 AND videoUploaded = 0 AND cloudId IS NOT NULL")
    suspend fun getSharedNotKnownUploaded(): List<Video>

    /** Own live videos with a cloud row whose thumbnail never uploaded. */
    @Query("SELECT * FROM Video WHERE thumbnailUploaded = 0 AND deleted = 0 AND shared = 0 AND cloudId IS NOT NULL")
    suspend fun getThumbnailsNeedingUpload(): List<Video>

    /**
     * Returns the rows whose id is in ids, one per matching id.
     */
    @Query("SELECT * FROM Video WHERE id IN (:ids)")
    suspend fun getByIds(ids: List<Int>): List<Video>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM Video WHERE id = :id LIMIT 1")
    suspend fun findById(id: Int): Video?

    @Query("SELECT * FROM Video WHERE cloudId = :cloudId LIMIT 1")
    suspend fun findByCloudId(cloudId: Int): Video?

    @Query("SELECT * FROM Video WHERE videoPath = :path LIMIT 1")
    suspend fun findByPath(path: String): Video?

    @Query("SELECT * FROM Video WHERE videoPath LIKE '%' || :part || '%' LIMIT 1")
    suspend fun findByPathContaining(part: String): Video?

    @Query("SELECT * FROM Video WHERE athleteId = :athleteId")
    suspend fun findByAthleteId(athleteId: Int): List<Video>

    /**
     * Emits the full table again after each change to Video.
     */
    @Query("SELECT * FROM Video")
    fun observeAllVideos(): Flow<List<Video>>

    /**
     * Returns the row id. An id of 0 gets a new key, and an existing id is replaced as a whole
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(video: Video): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(vararg videos: Video)

    /**
     * Matches on id and rewrites every stored column, so fields left at their defaults overwrite
     * stored values.
     */
    @Update
    suspend fun update(video: Video)

    /**
     * Same contract as update.
     */
    @Update
    suspend fun updateVideo(video: Video)

    @Delete
    suspend fun delete(video: Video)

    /**
     * These setters change one column for one id and leave the other columns as stored. An id that
     * is not present changes nothing.
     */
    @Query("UPDATE Video SET thumbnailPath = :path WHERE id = :id")
    suspend fun updateThumbnailPath(id: Int, path: String)

    @Query("UPDATE Video SET videoPath = :path WHERE id = :id")
    suspend fun updateVideoPath(id: Int, path: String)

    @Query("UPDATE Video SET videoUploaded = :uploaded WHERE id = :id")
    suspend fun updateVideoUploaded(id: Int, uploaded: Boolean)

    @Query("UPDATE Video SET thumbnailUploaded = :uploaded WHERE id = :id")
    suspend fun updateThumbnailUploaded(id: Int, uploaded: Boolean)

    @Query("UPDATE Video SET cloudUuid = :uuid WHERE id = :id")
    suspend fun updateCloudUuid(id: Int, uuid: String)

    @Query("UPDATE Video SET cloudId = :cloudId WHERE id = :id")
    suspend fun updateCouldId(id: Int, cloudId: Int)
}
