/*
 * Stores and reads the cached conversation rows for the chat list. One INSERT OR REPLACE adapter
 * serves both upserts, keyed by the text id, and readConversation rebuilds each row by column
 * name. Reads come back ordered by latest message, and writes run as transactions through
 * performSuspending.
 */
package com.velnevo.video_analysis_tool.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

/** Hand-written implementation of [CachedConversationDao] over `cached_conversations`. */
class CachedConversationDao_Impl(private val __db: RoomDatabase) : CachedConversationDao {
    private val insertAdapter = object : EntityInsertAdapter<CachedConversation>() {
        // The fifteen placeholders are bound by position in bind, so the column order here must
        // match the indexes used there.
        override fun createQuery(): String =
            "INSERT OR REPLACE INTO `cached_conversations` (`id`,`type`,`teamId`,`title`,`avatarUrl`,`otherUserId`," +
                "`createdAt`,`updatedAt`,`lastMessageAt`,`lastMessagePreview`,`lastMessageSenderId`,`lastReadAt`,`muted`," +
                "`unreadCount`,`participantCount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: CachedConversation) {
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.type)
            statement.bindTextOrNull(3, entity.teamId)
            statement.bindText(4, entity.title)
            statement.bindTextOrNull(5, entity.avatarUrl)
            statement.bindTextOrNull(6, entity.otherUserId)
            statement.bindDate(7, entity.createdAt)
            statement.bindDate(8, entity.updatedAt)
            // lastMessageAt and lastReadAt may be null; their columns are declared without NOT
            // NULL.
            statement.bindDate(9, entity.lastMessageAt)
            statement.bindTextOrNull(10, entity.lastMessagePreview)
            statement.bindTextOrNull(11, entity.lastMessageSenderId)
            statement.bindDate(12, entity.lastReadAt)
            // muted is stored in an INTEGER column.
            statement.bindBoolean(13, entity.muted)
            statement.bindLong(14, entity.unreadCount.toLong())
            statement.bindLong(15, entity.participantCount.toLong())
        }
    }

    /**
     * SQLite sorts NULL lowest, so under DESC, conversations with no lastMessageAt come last:
     * times 5, null and 7 read back as 7, 5, null.
     */
    override suspend fun getAll(): List<CachedConversation> =
        __db.queryList("SELECT * FROM cached_conversations ORDER BY lastMessageAt DESC", read = ::readConversation)

    /**
     * id is the primary key, so at most one row can match.
     */
    override suspend fun getById(id: String): CachedConversation? = __db.queryList(
        "SELECT * FROM cached_conversations WHERE id = ?", { it.bindText(1, id) }, ::readConversation,
    ).firstOrNull()

    override suspend fun upsertAll(conversations: List<CachedConversation>) =
        performSuspending(__db, false, true) { insertAdapter.insert(it, conversations) }

    /**
     * A conversation whose id already exists overwrites the whole row, including unreadCount and
     * muted.
     */
    override suspend fun upsert(conversation: CachedConversation) =
        performSuspending(__db, false, true) { insertAdapter.insert(it, conversation) }

    /**
     * The empty block binds nothing, and every cached conversation is removed.
     */
    override suspend fun deleteAll() = __db.executeWrite("DELETE FROM cached_conversations") {}

    companion object {
        const val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS `cached_conversations` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, " +
            "`teamId` TEXT, `title` TEXT NOT NULL, `avatarUrl` TEXT, `otherUserId` TEXT, `createdAt` INTEGER NOT NULL, " +
            "`updatedAt` INTEGER NOT NULL, `lastMessageAt` INTEGER, `lastMessagePreview` TEXT, `lastMessageSenderId` TEXT, " +
            "`lastReadAt` INTEGER, `muted` INTEGER NOT NULL, `unreadCount` INTEGER NOT NULL, " +
            "`participantCount` INTEGER NOT NULL, PRIMARY KEY(`id`))"

        /**
         * The arguments fill CachedConversation's constructor by position. The two dates read with
         * dateOrNull are the ones stored in nullable columns.
         */
        private fun readConversation(s: SQLiteStatement) = CachedConversation(
            s.text("id"), s.text("type"), s.textOrNull("teamId"), s.text("title"), s.textOrNull("avatarUrl"),
            s.textOrNull("otherUserId"), s.date("createdAt"), s.date("updatedAt"), s.dateOrNull("lastMessageAt"),
            s.textOrNull("lastMessagePreview"), s.textOrNull("lastMessageSenderId"), s.dateOrNull("lastReadAt"),
            s.bool("muted"), s.int("unreadCount"), s.int("participantCount"),
        )
    }
}
