/*
 * Implements AthleteDao with three statement adapters that share one column order, COLUMNS, and
 * one binder, bindAthlete. Reads go through readAthlete, which builds an Athlete from named
 * columns. Writes run through performSuspending as non-read-only transactions.
 */
package com.velnevo.video_analysis_tool.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/** Hand-written implementation of [AthleteDao] over the `Athlete` table. */
class AthleteDao_Impl(private val __db: RoomDatabase) : AthleteDao {
    private val insertAdapter = object : EntityInsertAdapter<Athlete>() {
        // nullif(?, 0) turns an unsaved id of 0 into NULL, so SQLite assigns the next
        // AUTOINCREMENT id; any other id replaces the row that has it.
        override fun createQuery(): String =
            "INSERT OR REPLACE INTO `Athlete` ($COLUMNS) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: Athlete) = bindAthlete(statement, entity)
    }

    private val updateAdapter = object : EntityDeleteOrUpdateAdapter<Athlete>() {
        // The SET list is built from COLUMNS. Its nine names give `id` = ?, through `lastUpdated`
        // = ?, so the placeholder in the WHERE clause is the tenth.
        override fun createQuery(): String =
            "UPDATE OR ABORT `Athlete` SET ${COLUMNS.split(",").joinToString(",") { "$it = ?" }} WHERE `id` = ?"

        override fun bind(statement: SQLiteStatement, entity: Athlete) {
            bindAthlete(statement, entity)
            // Index 10 follows the nine bound by bindAthlete; adding a column to COLUMNS moves
            // this index.
            statement.bindLong(10, entity.id.toLong())
        }
    }

    private val deleteAdapter = object : EntityDeleteOrUpdateAdapter<Athlete>() {
        override fun createQuery(): String = "DELETE FROM `Athlete` WHERE `id` = ?"

        override fun bind(statement: SQLiteStatement, entity: Athlete) = statement.bindLong(1, entity.id.toLong())
    }

    override suspend fun getAll(): List<Athlete> = __db.queryList("SELECT * FROM Athlete", read = ::readAthlete)

    /**
     * The table name passed first is what the invalidation tracker watches, so it must match the
     * Athlete entry in TABLES.
     */
    override fun getData(): Flow<List<Athlete>> = __db.observeList("Athlete", "SELECT * FROM Athlete", ::readAthlete)

    /**
     * Takes the first row, or throws IllegalStateException with the id in its message when no row
     * matches.
     */
    override suspend fun getById(id: Int): Athlete =
        __db.queryList("SELECT * FROM Athlete WHERE id = ?", { it.bindLong(1, id.toLong()) }, ::readAthlete).firstOrNull()
            ?: error("No athlete with id $id")

    override suspend fun getByCloudId(cloudId: String): Athlete? = __db.queryList(
        "SELECT * FROM Athlete WHERE cloudUuid = ? LIMIT 1", { it.bindText(1, cloudId) }, ::readAthlete,
    ).firstOrNull()

    /**
     * The two flags mark this as a write that runs inside a transaction; the result is the id of
     * the new or replaced row.
     */
    override suspend fun insert(athlete: Athlete): Long =
        performSuspending(__db, false, true) { insertAdapter.insertAndReturnId(it, athlete) }

    /**
     * All the athletes are written in one transaction.
     */
    override suspend fun insertAll(vararg athletes: Athlete) =
        performSuspending(__db, false, true) { insertAdapter.insert(it, athletes) }

    override suspend fun update(athlete: Athlete) {
        performSuspending(__db, false, true) { updateAdapter.handle(it, athlete) }
    }

    override suspend fun delete(athlete: Athlete) {
        performSuspending(__db, false, true) { deleteAdapter.handle(it, athlete) }
    }

    companion object {
        private const val COLUMNS =
            "`id`,`name`,`sport`,`team`,`userId`,`profilePicture`,`cloudUuid`,`linkCode`,`lastUpdated`"

        const val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS `Athlete` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "`name` TEXT NOT NULL, `sport` TEXT NOT NULL, `team` TEXT NOT NULL, `userId` TEXT NOT NULL, " +
            "`profilePicture` TEXT NOT NULL, `cloudUuid` TEXT, `linkCode` TEXT NOT NULL, `lastUpdated` INTEGER NOT NULL)"

        /**
         * Indexes 1 to 9 follow the order of COLUMNS. cloudUuid is the only nullable column, so it
         * is the only one bound with bindTextOrNull.
         */
        private fun bindAthlete(s: SQLiteStatement, a: Athlete) {
            s.bindLong(1, a.id.toLong())
            s.bindText(2, a.name)
            s.bindText(3, a.sport)
            s.bindText(4, a.team)
            s.bindText(5, a.userId)
            s.bindText(6, a.profilePicture)
            s.bindTextOrNull(7, a.cloudUuid)
            s.bindText(8, a.linkCode)
            s.bindDate(9, a.lastUpdated)
        }

        /**
         * The arguments fill Athlete's constructor by position, so their order must follow its
         * fields.
         */
        private fun readAthlete(s: SQLiteStatement) = Athlete(
            s.int("id"), s.text("name"), s.text("sport"), s.text("team"), s.text("userId"), s.text("profilePicture"),
            s.textOrNull("cloudUuid"), s.text("linkCode"), s.date("lastUpdated"),
        )
    }
}
