/*
 * Caches team rows in the cached_teams table, keyed by the text id. Every write goes through one
 * INSERT OR REPLACE adapter, so upsert and upsertAll either add a row or overwrite the whole row
 * that has the same id. Reads run SELECT queries through queryList on a read-only connection and
 * build each CachedTeam with readTeam, which looks columns up by name. Deletes run single
 * statements through executeWrite, and replaceAll runs the interface's own replaceAll inside one
 * transaction.
 */
package com.velnevo.video_analysis_tool.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

/** Hand-written implementation of [CachedTeamDao] over `cached_teams`. */
class CachedTeamDao_Impl(private val __db: RoomDatabase) : CachedTeamDao {
    /**
     * One adapter serves upsert and upsertAll. Parameter numbers 1 to 13 follow the column list in
     * createQuery, so adding a column means changing the query, bind, CREATE_TABLE and readTeam
     * together.
     */
    private val insertAdapter = object : EntityInsertAdapter<CachedTeam>() {
        // OR REPLACE means a second upsert of id "t1" deletes the old row and inserts the new
        // values, so the table keeps one row per id.
        override fun createQuery(): String =
            "INSERT OR REPLACE INTO `cached_teams` (`id`,`name`,`sport`,`organization`,`imageUrl`,`joinCode`,`ownerId`," +
                "`isOwner`,`myRole`,`memberCount`,`pendingRequestCount`,`conversationId`,`createdAt`) " +
                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

        // A null sport, organization, imageUrl or conversationId is stored as SQL NULL through
        // bindTextOrNull. The remaining text columns are NOT NULL in CREATE_TABLE.
        override fun bind(statement: SQLiteStatement, entity: CachedTeam) {
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.name)
            statement.bindTextOrNull(3, entity.sport)
            statement.bindTextOrNull(4, entity.organization)
            statement.bindTextOrNull(5, entity.imageUrl)
            statement.bindText(6, entity.joinCode)
            statement.bindText(7, entity.ownerId)
            // Stored as 1 or 0, and readTeam reads any nonzero value back as true.
            statement.bindBoolean(8, entity.isOwner)
            statement.bindText(9, entity.myRole)
            statement.bindLong(10, entity.memberCount.toLong())
            statement.bindLong(11, entity.pendingRequestCount.toLong())
            statement.bindTextOrNull(12, entity.conversationId)
            // createdAt is stored as epoch milliseconds through the shared converters.
            statement.bindDate(13, entity.createdAt)
        }
    }

    /**
     * NOCASE ignores the case of ASCII letters, so "alpha", "Bravo", "charlie" keep that order,
     * where a binary sort would put "Bravo" first.
     */
    override suspend fun getAll(): List<CachedTeam> =
        __db.queryList("SELECT * FROM cached_teams ORDER BY name COLLATE NOCASE ASC", read = ::readTeam)

    /**
     * id is the primary key, so at most one row matches, and firstOrNull gives null when none
     * does.
     */
    override suspend fun getById(id: String): CachedTeam? =
        __db.queryList("SELECT * FROM cached_teams WHERE id = ?", { it.bindText(1, id) }, ::readTeam).firstOrNull()

    override suspend fun upsert(team: CachedTeam) =
        performSuspending(__db, false, true) { insertAdapter.insert(it, team) }

    /**
     * The whole list is written in one transaction, so a failure on any team rolls back the rest.
     * An empty list writes nothing.
     */
    override suspend fun upsertAll(teams: List<CachedTeam>) =
        performSuspending(__db, false, true) { insertAdapter.insert(it, teams) }

    /**
     * Deleting an id that is not present changes no rows and raises no error.
     */
    override suspend fun deleteById(id: String) = __db.executeWrite("DELETE FROM cached_teams WHERE id = ?") { it.bindText(1, id) }

    override suspend fun deleteAll() = __db.executeWrite("DELETE FROM cached_teams") {}

    /**
     * super.replaceAll is CachedTeamDao's default body. Wrapping it here makes every write it
     * performs commit or roll back together.
     */
    override suspend fun replaceAll(teams: List<CachedTeam>) =
        performInTransactionSuspending(__db) { super.replaceAll(teams) }

    companion object {
        /**
         * Reads look columns up by name, so the column order here does not affect readTeam. A
         * renamed column, however, makes getColumnIndexOrThrow fail.
         */
        const val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS `cached_teams` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, " +
            "`sport` TEXT, `organization` TEXT, `imageUrl` TEXT, `joinCode` TEXT NOT NULL, `ownerId` TEXT NOT NULL, " +
            "`isOwner` INTEGER NOT NULL, `myRole` TEXT NOT NULL, `memberCount` INTEGER NOT NULL, " +
            "`pendingRequestCount` INTEGER NOT NULL, `conversationId` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))"

        /**
         * Maps the current row. date throws if createdAt is NULL, the OrNull readers pass NULL
         * through as null, and the two counts are read as Long and narrowed to Int.
         */
        private fun readTeam(s: SQLiteStatement) = CachedTeam(
            s.text("id"), s.text("name"), s.textOrNull("sport"), s.textOrNull("organization"), s.textOrNull("imageUrl"),
            s.text("joinCode"), s.text("ownerId"), s.bool("isOwner"), s.text("myRole"), s.int("memberCount"),
            s.int("pendingRequestCount"), s.textOrNull("conversationId"), s.date("createdAt"),
        )
    }
}
