package com.velnevo.video_analysis_tool.database

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import java.util.Date

// Shared pieces of the hand-written DAO implementations (Room's code generator is not part of this
// build). Every statement is prepared on the connection handed out by the database and closed in
// finally; values are always bound as parameters.

/** One instance, shared by every DAO: its conversions keep no state. */
internal val converters = Converters()

internal fun <T> SQLiteConnection.queryAll(
    sql: String,
    bind: (SQLiteStatement) -> Unit,
    read: (SQLiteStatement) -> T,
): List<T> {
    val stmt = prepare(sql)
    try {
        bind(stmt)
        val result = mutableListOf<T>()
        while (stmt.step()) result.add(read(stmt))
        return result
    } finally {
        stmt.close()
    }
}

/** Runs a read on a read-only connection without a transaction. */
internal suspend fun <T> RoomDatabase.queryList(
    sql: String,
    bind: (SQLiteStatement) -> Unit = {},
    read: (SQLiteStatement) -> T,
): List<T> = performSuspending(this, true, false) { it.queryAll(sql, bind, read) }

/** Runs one write statement on a writable connection inside a transaction. */
internal suspend fun RoomDatabase.executeWrite(sql: String, bind: (SQLiteStatement) -> Unit) =
    performSuspending(this, false, true) { connection ->
        val stmt = connection.prepare(sql)
        try {
            bind(stmt)
            stmt.step()
        } finally {
            stmt.close()
        }
        Unit
    }

/** Emits the query's rows now and again after every change to [table]. */
internal fun <T> RoomDatabase.observeList(
    table: String,
    sql: String,
    read: (SQLiteStatement) -> T,
): Flow<List<T>> = createFlow(this, false, arrayOf(table)) { it.queryAll(sql, {}, read) }

internal fun SQLiteStatement.text(column: String): String = getText(getColumnIndexOrThrow(this, column))

internal fun SQLiteStatement.textOrNull(column: String): String? {
    val index = getColumnIndexOrThrow(this, column)
    return if (isNull(index)) null else getText(index)
}

internal fun SQLiteStatement.long(column: String): Long = getLong(getColumnIndexOrThrow(this, column))

internal fun SQLiteStatement.longOrNull(column: String): Long? {
    val index = getColumnIndexOrThrow(this, column)
    return if (isNull(index)) null else getLong(index)
}

internal fun SQLiteStatement.int(column: String): Int = long(column).toInt()

internal fun SQLiteStatement.bool(column: String): Boolean = long(column) != 0L

internal fun SQLiteStatement.date(column: String): Date =
    converters.fromTimestamp(longOrNull(column))
        ?: error("Expected NON-NULL 'java.util.Date' in column $column, but it was NULL.")

internal fun SQLiteStatement.dateOrNull(column: String): Date? = converters.fromTimestamp(longOrNull(column))

internal fun SQLiteStatement.bindTextOrNull(index: Int, value: String?) {
    if (value == null) bindNull(index) else bindText(index, value)
}

internal fun SQLiteStatement.bindLongOrNull(index: Int, value: Long?) {
    if (value == null) bindNull(index) else bindLong(index, value)
}

internal fun SQLiteStatement.bindDate(index: Int, value: Date?) =
    bindLongOrNull(index, converters.dateToTimestamp(value))
