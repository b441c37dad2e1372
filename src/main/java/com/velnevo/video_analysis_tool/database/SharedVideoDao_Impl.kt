/*
 * Reads and writes the SharedVideo table. Inserts go through one INSERT OR REPLACE adapter, in
 * which an id of 0 becomes NULL so SQLite assigns a key. Lookups run through queryList and map
 * rows by column name with readSharedVideo, with cloudId kept nullable on both the write and the
 * read side.
 */
package com.velnevo.video_analysis_tool.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

/** Hand-written implementation of [SharedVideoDao] over the `SharedVideo` table. */
class SharedVideoDao_Impl(private val __db: RoomDatabase) : SharedVideoDao {
    private val insertAdapter = object : EntityInsertAdapter<SharedVideo>() {
        // nullif(?, 0) lets an id of 0 take a fresh AUTOINCREMENT key, while a nonzero id replaces
        // the row with that key.
        override fun createQuery(): String =
            "INSERT OR REPLACE INTO `SharedVideo` (`id`,`cloudId`,`videoId`,`sharedByUserId`,`sharedWithUserId`,`sharedWithGroupId`) " +
                "VALUES (nullif(?, 0),?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: SharedVideo) {
            statement.bindLong(1, entity.id.toLong())
            // A null cloudId is stored as SQL NULL.
            statement.bindLongOrNull(2, entity.cloudId?.toLong())
            statement.bindLong(3, entity.videoId.toLong())
            statement.bindText(4, entity.sharedByUserId)
            statement.bindTextOrNull(5, entity.sharedWithUserId)
            statement.bindTextOrNull(6, entity.sharedWithGroupId)
        }
    }

    /**
     * cloudId has no unique constraint in CREATE_TABLE, so LIMIT 1 picks one of possibly several
     * rows. Rows with a NULL cloudId never match =.
     */
    override suspend fun getByCloudId(cloudId: Int): SharedVideo? = __db.queryList(
        "SELECT * FROM SharedVideo WHERE cloudId = ? LIMIT 1", { it.bindLong(1, cloudId.toLong()) }, ::readSharedVideo,
    ).firstOrNull()

    override suspend fun getByVideoId(videoId: Int): List<SharedVideo> = __db.queryList(
        "SELECT * FROM SharedVideo WHERE videoId = ?", { it.bindLong(1, videoId.toLong()) }, ::readSharedVideo,
    )

    /**
     * insertAndReturnId returns the new row's id. Inserting a SharedVideo with id 0 into a table
     * whose highest key is 7 typically returns 8.
     */
    override suspend fun insert(sharedVideo: SharedVideo): Long =
        performSuspending(__db, false, true) { insertAdapter.insertAndReturnId(it, sharedVideo) }

    override suspend fun insertAll(vararg sharedVideos: SharedVideo) =
        performSuspending(__db, false, true) { insertAdapter.insert(it, sharedVideos) }

    companion object {
        const val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS `SharedVideo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "`cloudId` INTEGER, `videoId` INTEGER NOT NULL, `sharedByUserId` TEXT NOT NULL, `sharedWithUserId` TEXT, " +
            "`sharedWithGroupId` TEXT)"

        /**
         * cloudId is read with longOrNull, so NULL comes back as null rather than 0.
         */
        private fun readSharedVideo(s: SQLiteStatement) = SharedVideo(
            s.int("id"), s.longOrNull("cloudId")?.toInt(), s.int("videoId"), s.text("sharedByUserId"),
            s.textOrNull("sharedWithUserId"), s.textOrNull("sharedWithGroupId"),
        )
    }
}
