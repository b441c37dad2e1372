/*
 * Reads and writes the Video table. Insert and update share bindVideo, which fills parameters 1 to
 * 22 in COLUMNS order. The insert turns id 0 into a new key, and the update adds the key as
 * parameter 23. Queries go through queryList and readVideo, which maps rows by column name and
 * turns the tags columns from JSON back into lists. The single-column setters share setColumn,
 * which runs one UPDATE through executeWrite.
 */
package com.velnevo.video_analysis_tool.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/** Hand-written implementation of [VideoDao] over the `Video` table. */
class VideoDao_Impl(private val __db: RoomDatabase) : VideoDao {
    /**
     * Serves insert and insertAll, and the id stays the first parameter so nullif can act on it.
     */
    private val insertAdapter = object : EntityInsertAdapter<Video>() {
        // nullif turns id 0 into NULL, so SQLite assigns a new id.
        override fun createQuery(): String =
            "INSERT OR REPLACE INTO `Video` ($COLUMNS) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        // Binds all 22 columns. An id of 0 then becomes NULL through nullif.
        override fun bind(statement: SQLiteStatement, entity: Video) = bindVideo(statement, entity)
    }

    private val updateAdapter = object : EntityDeleteOrUpdateAdapter<Video>() {
        // Splitting COLUMNS on commas and joining gives SET `id` = ?,`title` = ?, …
        // ,`thumbnailUploaded` = ?, so the WHERE id becomes parameter 23.
        override fun createQuery(): String =
            "UPDATE OR ABORT `Video` SET ${COLUMNS.split(",").joinToString(",") { "$it = ?" }} WHERE `id` = ?"

        override fun bind(statement: SQLiteStatement, entity: Video) {
            bindVideo(statement, entity)
            // The first 22 parameters come from bindVideo. This one selects the row, so update
            // rewrites id with its own value.
            statement.bindLong(23, entity.id.toLong())
        }
    }

    private val deleteAdapter = object : EntityDeleteOrUpdateAdapter<Video>() {
        override fun createQuery(): String = "DELETE FROM `Video` WHERE `id` = ?"

        // Deletes by id only, and a missing id removes nothing.
        override fun bind(statement: SQLiteStatement, entity: Video) = statement.bindLong(1, entity.id.toLong())
    }

    override suspend fun getAll(): List<Video> = __db.queryList("SELECT * FROM Video", read = ::readVideo)

    override suspend fun getAllNotDeleted(): List<Video> =
        __db.queryList("SELECT * FROM Video WHERE deleted = 0", read = ::readVideo)

    override suspend fun getAllNotUploaded(): List<Video> =
        __db.queryList("SELECT * FROM Video WHERE videoUploaded = 0 AND deleted = 0 AND shared = 0", read = ::readVideo)

    override suspend fun getSharedNotKnownUploaded(): List<Video> =
        __db.queryList("SELECT * FROM Video WHERE shared = 1 AND videoUploaded = 0 AND cloudId IS NOT NULL", read = ::readVideo)

    override suspend fun getThumbnailsNeedingUpload(): List<Video> = __db.queryList(
        "SELECT * FROM Video WHERE thumbnailUploaded = 0 AND deleted = 0 AND shared = 0 AND cloudId IS NOT NULL",
        read = ::readVideo,
    )

    /**
     * Builds one placeholder per id, e.g. [4, 9, 2] gives "?,?,?" bound as 4, 9 and 2 at positions
     * 1 to 3.
     */
    override suspend fun getByIds(ids: List<Int>): List<Video> {
        // Returns without touching the database when there are no ids.
        if (ids.isEmpty()) return emptyList()
        val placeholders = ids.joinToString(",") { "?" }
        // Placeholders are numbered from 1, hence i + 1.
        return __db.queryList("SELECT * FROM Video WHERE id IN ($placeholders)", { stmt ->
            ids.forEachIndexed { i, id -> stmt.bindLong(i + 1, id.toLong()) }
        }, ::readVideo)
    }

    override suspend fun findById(id: Int): Video? =
        __db.queryList("SELECT * FROM Video WHERE id = ? LIMIT 1", { it.bindLong(1, id.toLong()) }, ::readVideo).firstOrNull()

    /**
     * cloudId has no unique constraint, so this returns one of possibly several rows.
     */
    override suspend fun findByCloudId(cloudId: Int): Video? =
        __db.queryList("SELECT * FROM Video WHERE cloudId = ? LIMIT 1", { it.bindLong(1, cloudId.toLong()) }, ::readVideo).firstOrNull()

    override suspend fun findByPath(path: String): Video? =
        __db.queryList("SELECT * FROM Video WHERE videoPath = ? LIMIT 1", { it.bindText(1, path) }, ::readVideo).firstOrNull()

    /**
     * Builds '%part%' in SQL, so "clip" matches "videos/clip_01.mp4". LIKE in SQLite ignores ASCII
     * case by default.
     */
    override suspend fun findByPathContaining(part: String): Video? = __db.queryList(
        "SELECT * FROM Video WHERE videoPath LIKE '%' || ? || '%' LIMIT 1", { it.bindText(1, part) }, ::readVideo,
    ).firstOrNull()

    override suspend fun findByAthleteId(athleteId: Int): List<Video> =
        __db.queryList("SELECT * FROM Video WHERE athleteId = ?", { it.bindLong(1, athleteId.toLong()) }, ::readVideo)

    /**
     * createFlow watches the Video table and re-runs the SELECT after each write to it.
     */
    override fun observeAllVideos(): Flow<List<Video>> = __db.observeList("Video", "SELECT * FROM Video", ::readVideo)

    /**
     * Returns the row id. For an id of 0 this is the newly assigned key.
     */
    override suspend fun insert(video: Video): Long =
        performSuspending(__db, false, true) { insertAdapter.insertAndReturnId(it, video) }

    /**
     * All videos are written in one transaction, and a failure rolls back the rest.
     */
    override suspend fun insertAll(vararg videos: Video) =
        performSuspending(__db, false, true) { insertAdapter.insert(it, videos) }

    override suspend fun update(video: Video) {
        // handle returns the changed-row count, which the block body discards. OR ABORT makes a
        // constraint error end the statement with an exception.
        performSuspending(__db, false, true) { updateAdapter.handle(it, video) }
    }

    /**
     * Delegates to update, so both methods write identically.
     */
    override suspend fun updateVideo(video: Video) = update(video)

    /**
     * Runs on a writable connection inside a transaction.
     */
    override suspend fun delete(video: Video) {
        performSuspending(__db, false, true) { deleteAdapter.handle(it, video) }
    }

    override suspend fun updateThumbnailPath(id: Int, path: String) = setColumn(id, "thumbnailPath") { it.bindText(1, path) }

    override suspend fun updateVideoPath(id: Int, path: String) = setColumn(id, "videoPath") { it.bindText(1, path) }

    override suspend fun updateVideoUploaded(id: Int, uploaded: Boolean) =
        setColumn(id, "videoUploaded") { it.bindBoolean(1, uploaded) }

    override suspend fun updateThumbnailUploaded(id: Int, uploaded: Boolean) =
        setColumn(id, "thumbnailUploaded") { it.bindBoolean(1, uploaded) }

    override suspend fun updateCloudUuid(id: Int, uuid: String) = setColumn(id, "cloudUuid") { it.bindText(1, uuid) }

    override suspend fun updateCouldId(id: Int, cloudId: Int) = setColumn(id, "cloudId") { it.bindLong(1, cloudId.toLong()) }

    // column is always one of the literal names above; the value goes in as parameter 1.
    private suspend fun setColumn(id: Int, column: String, bindValue: (SQLiteStatement) -> Unit) =
        __db.executeWrite("UPDATE Video SET $column = ? WHERE id = ?") {
            // The value always takes parameter 1, which the setters rely on when they bind
            // position 1.
            bindValue(it)
            // The id takes parameter 2, matching WHERE id = ?.
            it.bindLong(2, id.toLong())
        }

    companion object {
        /**
         * The order here fixes the parameter numbers in bindVideo and the SET list in the update
         * query, so a new column goes in all three places and in CREATE_TABLE.
         */
        private const val COLUMNS = "`id`,`title`,`videoPath`,`thumbnailPath`,`created`,`resolution`,`frameRate`," +
            "`tags`,`athleteId`,`cloudAthleteIds`,`cloudId`,`cloudUuid`,`updatedAt`,`lastViewed`,`fileSize`,`deleted`," +
            "`videoUrl`,`thumbnailUrl`,`shared`,`ownerUserId`,`videoUploaded`,`thumbnailUploaded`"

        /**
         * tags and cloudAthleteIds are TEXT NOT NULL and hold the JSON from converters. cloudId,
         * cloudUuid and ownerUserId are the only nullable columns.
         */
        const val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS `Video` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "`title` TEXT NOT NULL, `videoPath` TEXT NOT NULL, `thumbnailPath` TEXT NOT NULL, `created` INTEGER NOT NULL, " +
            "`resolution` TEXT NOT NULL, `frameRate` INTEGER NOT NULL, `tags` TEXT NOT NULL, `athleteId` INTEGER NOT NULL, " +
            "`cloudAthleteIds` TEXT NOT NULL, `cloudId` INTEGER, `cloudUuid` TEXT, `updatedAt` INTEGER NOT NULL, " +
            "`lastViewed` INTEGER NOT NULL, `fileSize` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `videoUrl` TEXT NOT NULL, " +
            "`thumbnailUrl` TEXT NOT NULL, `shared` INTEGER NOT NULL, `ownerUserId` TEXT, `videoUploaded` INTEGER NOT NULL, " +
            "`thumbnailUploaded` INTEGER NOT NULL)"

        /** Binds parameters 1..22 in the order of [COLUMNS]. */
        private fun bindVideo(s: SQLiteStatement, v: Video) {
            s.bindLong(1, v.id.toLong())
            s.bindText(2, v.title)
            s.bindText(3, v.videoPath)
            s.bindText(4, v.thumbnailPath)
            s.bindDate(5, v.created)
            s.bindText(6, v.resolution)
            s.bindLong(7, v.frameRate.toLong())
            // v.tags is non-null, so this binds JSON text such as ["sprint"], which the NOT NULL
            // column requires.
            s.bindTextOrNull(8, converters.fromStringList(v.tags))
            s.bindLong(9, v.athleteId.toLong())
            s.bindTextOrNull(10, converters.fromStringList(v.cloudAthleteIds))
            // A null cloudId is stored as SQL NULL. Queries filter on cloudId IS NOT NULL to find
            // videos that have a cloud row.
            s.bindLongOrNull(11, v.cloudId?.toLong())
            s.bindTextOrNull(12, v.cloudUuid)
            // Dates are stored as epoch milliseconds. readVideo throws if any of the three date
            // columns is NULL.
            s.bindDate(13, v.updatedAt)
            s.bindDate(14, v.lastViewed)
            s.bindLong(15, v.fileSize)
            s.bindBoolean(16, v.deleted)
            s.bindText(17, v.videoUrl)
            s.bindText(18, v.thumbnailUrl)
            s.bindBoolean(19, v.shared)
            s.bindTextOrNull(20, v.ownerUserId)
            s.bindBoolean(21, v.videoUploaded)
            s.bindBoolean(22, v.thumbnailUploaded)
        }

        /**
         * Columns are read by name. A NULL or "" tags column becomes an empty list, cloudId keeps
         * NULL as null, and nonzero flag values read as true.
         */
        private fun readVideo(s: SQLiteStatement) = Video(
            s.int("id"), s.text("title"), s.text("videoPath"), s.text("thumbnailPath"), s.date("created"),
            s.text("resolution"), s.int("frameRate"), converters.toStringList(s.textOrNull("tags")), s.int("athleteId"),
            converters.toStringList(s.textOrNull("cloudAthleteIds")), s.longOrNull("cloudId")?.toInt(), s.textOrNull("cloudUuid"),
            s.date("updatedAt"), s.date("lastViewed"), s.long("fileSize"), s.bool("deleted"), s.text("videoUrl"),
            s.text("thumbnailUrl"), s.bool("shared"), s.textOrNull("ownerUserId"), s.bool("videoUploaded"),
            s.bool("thumbnailUploaded"),
        )
    }
}
