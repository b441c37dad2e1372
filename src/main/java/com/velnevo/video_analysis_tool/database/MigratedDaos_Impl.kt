/*
 * Implements the three insert-only DAOs with one shared pattern. Each has an INSERT OR REPLACE
 * adapter whose key parameter passes through nullif(?, 0), a bind method that fills the parameters
 * in column order, and an insertAll that writes the whole vararg in one transaction on a writable
 * connection. Each class also holds the CREATE TABLE text for its table.
 */
package com.velnevo.video_analysis_tool.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

/** Hand-written implementation of [MessageDao]. */
class MessageDao_Impl(private val __db: RoomDatabase) : MessageDao {
    private val insertAdapter = object : EntityInsertAdapter<Message>() {
        // nullif(?, 0) turns localId 0 into NULL, so SQLite assigns the next AUTOINCREMENT key. A
        // localId of 5 stays 5 and replaces any row already keyed 5.
        override fun createQuery(): String =
            "INSERT OR REPLACE INTO `Message` (`localId`,`id`,`senderId`,`message`,`sentDate`,`read`,`sharedVideoId`) " +
                "VALUES (nullif(?, 0),?,?,?,?,?,?)"

        // Parameter numbers follow the column list in createQuery, so adding a column means
        // changing both.
        override fun bind(statement: SQLiteStatement, entity: Message) {
            statement.bindLong(1, entity.localId)
            statement.bindText(2, entity.id)
            statement.bindText(3, entity.senderId)
            statement.bindText(4, entity.message)
            // sentDate goes in as epoch milliseconds, and the column is NOT NULL.
            statement.bindDate(5, entity.sentDate)
            statement.bindBoolean(6, entity.read)
            statement.bindText(7, entity.sharedVideoId)
        }
    }

    /**
     * A call with no arguments writes no rows. If any message fails to insert, the transaction
     * discards the others.
     */
    override suspend fun insertAll(vararg messages: Message) =
        performSuspending(__db, false, true) { insertAdapter.insert(it, messages) }

    companion object {
        /**
         * localId is the only key. The message's own id column has no unique constraint, so two
         * messages with the same id but different localId values both stay.
         */
        const val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS `Message` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "`id` TEXT NOT NULL, `senderId` TEXT NOT NULL, `message` TEXT NOT NULL, `sentDate` INTEGER NOT NULL, " +
            "`read` INTEGER NOT NULL, `sharedVideoId` TEXT NOT NULL)"
    }
}

/** Hand-written implementation of [ReviewTrackerDao]. */
class ReviewTrackerDao_Impl(private val __db: RoomDatabase) : ReviewTrackerDao {
    private val insertAdapter = object : EntityInsertAdapter<ReviewTracker>() {
        // The same nullif rule as for Message applies: an id of 0 gets a new key.
        override fun createQuery(): String =
            "INSERT OR REPLACE INTO `ReviewTracker` (`id`,`videoAnalysisPageViews`,`lastShown`,`numberOfTimesShown`) " +
                "VALUES (nullif(?, 0),?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: ReviewTracker) {
            statement.bindLong(1, entity.id)
            statement.bindLong(2, entity.videoAnalysisPageViews)
            // lastShown is stored as epoch milliseconds in a NOT NULL column.
            statement.bindDate(3, entity.lastShown)
            statement.bindLong(4, entity.numberOfTimesShown)
        }
    }

    /**
     * All trackers are written in one transaction.
     */
    override suspend fun insertAll(vararg reviewTrackers: ReviewTracker) =
        performSuspending(__db, false, true) { insertAdapter.insert(it, reviewTrackers) }

    companion object {
        const val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS `ReviewTracker` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "`videoAnalysisPageViews` INTEGER NOT NULL, `lastShown` INTEGER NOT NULL, `numberOfTimesShown` INTEGER NOT NULL)"
    }
}

/** Hand-written implementation of [UpdateDataDao]. */
class UpdateDataDao_Impl(private val __db: RoomDatabase) : UpdateDataDao {
    private val insertAdapter = object : EntityInsertAdapter<UpdateData>() {
        // Only id takes part in conflict replacement. objectId and clouduuid are plain columns.
        override fun createQuery(): String =
            "INSERT OR REPLACE INTO `UpdateData` (`id`,`type`,`action`,`objectId`,`clouduuid`) VALUES (nullif(?, 0),?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: UpdateData) {
            statement.bindLong(1, entity.id)
            statement.bindText(2, entity.type)
            statement.bindText(3, entity.action)
            statement.bindLong(4, entity.objectId)
            statement.bindText(5, entity.clouduuid)
        }
    }

    /**
     * All rows are written in one transaction on a writable connection.
     */
    override suspend fun insertAll(vararg updateData: UpdateData) =
        performSuspending(__db, false, true) { insertAdapter.insert(it, updateData) }

    companion object {
        /**
         * objectId and clouduuid have no unique index, so a repeated pair becomes a separate row
         * unless the two rows share an id.
         */
        const val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS `UpdateData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "`type` TEXT NOT NULL, `action` TEXT NOT NULL, `objectId` INTEGER NOT NULL, `clouduuid` TEXT NOT NULL)"
    }
}
