/*
 * Reads and writes the Tag table. Inserts bind a null id as SQL NULL, so SQLite assigns a key, and
 * a present id replaces that row. Deletes match on id alone. Lookups and the observed Flow share
 * readTag, which maps each row by column name.
 */
package com.velnevo.video_analysis_tool.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/** Hand-written implementation of [TagDao] over the `Tag` table. */
class TagDao_Impl(private val __db: RoomDatabase) : TagDao {
    private val insertAdapter = object : EntityInsertAdapter<Tag>() {
        // There is no nullif here, so a null id lets SQLite assign a key while an id of 0 is
        // stored as 0. name has no unique constraint, so REPLACE only fires on a matching id.
        override fun createQuery(): String = "INSERT OR REPLACE INTO `Tag` (`id`,`name`) VALUES (?,?)"

        override fun bind(statement: SQLiteStatement, entity: Tag) {
            statement.bindLongOrNull(1, entity.id?.toLong())
            statement.bindText(2, entity.name)
        }
    }

    private val deleteAdapter = object : EntityDeleteOrUpdateAdapter<Tag>() {
        // Only id is used in the match, and name is ignored.
        override fun createQuery(): String = "DELETE FROM `Tag` WHERE `id` = ?"

        override fun bind(statement: SQLiteStatement, entity: Tag) = statement.bindLongOrNull(1, entity.id?.toLong())
    }

    override suspend fun getAll(): List<Tag> = __db.queryList("SELECT * FROM Tag", read = ::readTag)

    /**
     * Re-runs the SELECT and emits a new list after every change to the Tag table.
     */
    override fun getAllAsFlow(): Flow<List<Tag>> = __db.observeList("Tag", "SELECT * FROM Tag", ::readTag)

    override suspend fun getByName(name: String): Tag? =
        __db.queryList("SELECT * FROM Tag WHERE name = ? LIMIT 1", { it.bindText(1, name) }, ::readTag).firstOrNull()

    /**
     * COLLATE NOCASE on the comparison makes "RUN" find "run". It folds ASCII letters only.
     */
    override suspend fun getByNameIgnoreCase(name: String): Tag? = __db.queryList(
        "SELECT * FROM Tag WHERE name = ? COLLATE NOCASE LIMIT 1", { it.bindText(1, name) }, ::readTag,
    ).firstOrNull()

    /**
     * Returns the row id of the inserted or replaced row.
     */
    override suspend fun insert(tag: Tag): Long =
        performSuspending(__db, false, true) { insertAdapter.insertAndReturnId(it, tag) }

    override suspend fun insertAll(vararg tags: Tag) =
        performSuspending(__db, false, true) { insertAdapter.insert(it, tags) }

    override suspend fun insertAll(tags: List<Tag>) =
        performSuspending(__db, false, true) { insertAdapter.insert(it, tags) }

    /**
     * handle returns the number of deleted rows, which the block body discards.
     */
    override suspend fun delete(tag: Tag) {
        performSuspending(__db, false, true) { deleteAdapter.handle(it, tag) }
    }

    companion object {
        const val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS `Tag` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT NOT NULL)"

        /**
         * id is read nullable to match Tag's nullable key.
         */
        private fun readTag(s: SQLiteStatement) = Tag(s.longOrNull("id")?.toInt(), s.text("name"))
    }
}
