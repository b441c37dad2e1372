/*
 * Stores and reads cached chat messages in one SQLite table through Room's connection API. Writes
 * go through a single insert adapter that binds fifteen columns in a fixed order. Reads prepare a
 * SELECT, find each column's index by name, step through the rows and rebuild CachedChatMessage
 * objects. One shared Converters instance turns Date values into Long timestamps and back for both
 * writes and reads. Every operation runs inside performSuspending and closes its prepared
 * statement in a finally block, so a row that fails to convert still releases the statement.
 */
package com.velnevo.video_analysis_tool.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import java.util.Date
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class CachedChatMessageDao_Impl(
  __db: RoomDatabase,
) : CachedChatMessageDao {
  /**
   * Database that every operation runs against. It is assigned once in init from the constructor
   * parameter of the same name.
   */
  private val __db: RoomDatabase

  /**
   * Shared by the insert adapter and all three reads to map Date to Long and back. getBefore also
   * binds its `before` cursor through it, so stored values and query bounds always use the same
   * units.
   */
  private val __converters: Converters = Converters()

  /**
   * Built once in init and reused by both upsert and upsertAll, so its SQL text and bind order are
   * defined in a single place.
   */
  private val __insertAdapterOfCachedChatMessage: EntityInsertAdapter<CachedChatMessage>
  init {
    // The constructor parameter has the same name as the property, so `this.` is needed to assign
    // the property rather than the parameter.
    this.__db = __db
    this.__insertAdapterOfCachedChatMessage = object : EntityInsertAdapter<CachedChatMessage>() {
      // OR REPLACE makes a uniqueness conflict delete the existing row and insert the new one,
      // which is what lets upsert overwrite rather than fail. The column order here must match the
      // bind indexes 1 to 15 used in bind below.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `CachedChatMessage` (`id`,`conversationId`,`senderId`,`kind`,`body`,`videoUuid`,`videoTitle`,`videoThumbnailUrl`,`inviteToken`,`inviteTeamId`,`inviteTeamName`,`inviteThumbnailUrl`,`createdAt`,`editedAt`,`deleted`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // SQLite placeholders start at 1. Positions 1 to 4 are bound as non-null text, and each
      // nullable column is bound as NULL rather than text when its value is null.
      protected override fun bind(statement: SQLiteStatement, entity: CachedChatMessage) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.conversationId)
        statement.bindText(3, entity.senderId)
        statement.bindText(4, entity.kind)
        // The same null-or-text choice is repeated for positions 5 to 12. A null Kotlin string is
        // stored as SQL NULL and comes back as null on read, not as an empty string.
        val _tmpBody: String? = entity.body
        if (_tmpBody == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpBody)
        }
        val _tmpVideoUuid: String? = entity.videoUuid
        if (_tmpVideoUuid == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpVideoUuid)
        }
        val _tmpVideoTitle: String? = entity.videoTitle
        if (_tmpVideoTitle == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpVideoTitle)
        }
        val _tmpVideoThumbnailUrl: String? = entity.videoThumbnailUrl
        if (_tmpVideoThumbnailUrl == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpVideoThumbnailUrl)
        }
        val _tmpInviteToken: String? = entity.inviteToken
        if (_tmpInviteToken == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpInviteToken)
        }
        val _tmpInviteTeamId: String? = entity.inviteTeamId
        if (_tmpInviteTeamId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpInviteTeamId)
        }
        val _tmpInviteTeamName: String? = entity.inviteTeamName
        if (_tmpInviteTeamName == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpInviteTeamName)
        }
        val _tmpInviteThumbnailUrl: String? = entity.inviteThumbnailUrl
        if (_tmpInviteThumbnailUrl == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpInviteThumbnailUrl)
        }
        // createdAt is stored as the converter's Long. If the converter returns null, the column
        // is written as NULL, and any later read of that row throws when the null check on
        // createdAt fails.
        val _tmp: Long? = __converters.dateToTimestamp(entity.createdAt)
        if (_tmp == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmp)
        }
        // editedAt may be null. It is stored as NULL in that case and read back as null without
        // error.
        val _tmp_1: Long? = __converters.dateToTimestamp(entity.editedAt)
        if (_tmp_1 == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmp_1)
        }
        // The Boolean is stored as an integer, 1 for true and 0 for false. Reads treat any
        // non-zero value as true.
        val _tmp_2: Int = if (entity.deleted) 1 else 0
        statement.bindLong(15, _tmp_2.toLong())
      }
    }
  }

  /**
   * The flags ask for a writable connection (not read-only) inside a transaction. A message whose
   * key matches an existing row replaces that row.
   */
  public override suspend fun upsert(message: CachedChatMessage): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfCachedChatMessage.insert(_connection, message)
  }

  /**
   * The whole list is written in one transaction, with rows inserted in list order. If two entries
   * share the same id, the later one replaces the earlier one, so the last entry wins. An empty
   * list writes nothing.
   */
  public override suspend fun upsertAll(messages: List<CachedChatMessage>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedChatMessage.insert(_connection, messages)
  }

  /**
   * Returns the row with the given id, or null when no row matches. The flags ask for a read-only
   * connection with no transaction.
   */
  public override suspend fun getById(id: String): CachedChatMessage? {
    // LIMIT 1 stops the query after the first match, so at most one row is ever mapped.
    val _sql: String = "SELECT * FROM CachedChatMessage WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholder numbering starts at 1, and this query has only this one argument.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Column indexes are looked up by name once, before stepping, because SELECT * does not
        // fix the column order in the query text. The lookup throws if a named column is absent.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfVideoUuid: Int = getColumnIndexOrThrow(_stmt, "videoUuid")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfVideoThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "videoThumbnailUrl")
        val _columnIndexOfInviteToken: Int = getColumnIndexOrThrow(_stmt, "inviteToken")
        val _columnIndexOfInviteTeamId: Int = getColumnIndexOrThrow(_stmt, "inviteTeamId")
        val _columnIndexOfInviteTeamName: Int = getColumnIndexOrThrow(_stmt, "inviteTeamName")
        val _columnIndexOfInviteThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "inviteThumbnailUrl")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: CachedChatMessage?
        if (_stmt.step()) {
          val _tmpId: String
          // The first four columns are read with getText and no null check, so this code expects
          // them never to hold NULL.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpBody: String?
          if (_stmt.isNull(_columnIndexOfBody)) {
            _tmpBody = null
          } else {
            _tmpBody = _stmt.getText(_columnIndexOfBody)
          }
          val _tmpVideoUuid: String?
          if (_stmt.isNull(_columnIndexOfVideoUuid)) {
            _tmpVideoUuid = null
          } else {
            _tmpVideoUuid = _stmt.getText(_columnIndexOfVideoUuid)
          }
          val _tmpVideoTitle: String?
          if (_stmt.isNull(_columnIndexOfVideoTitle)) {
            _tmpVideoTitle = null
          } else {
            _tmpVideoTitle = _stmt.getText(_columnIndexOfVideoTitle)
          }
          val _tmpVideoThumbnailUrl: String?
          if (_stmt.isNull(_columnIndexOfVideoThumbnailUrl)) {
            _tmpVideoThumbnailUrl = null
          } else {
            _tmpVideoThumbnailUrl = _stmt.getText(_columnIndexOfVideoThumbnailUrl)
          }
          val _tmpInviteToken: String?
          if (_stmt.isNull(_columnIndexOfInviteToken)) {
            _tmpInviteToken = null
          } else {
            _tmpInviteToken = _stmt.getText(_columnIndexOfInviteToken)
          }
          val _tmpInviteTeamId: String?
          if (_stmt.isNull(_columnIndexOfInviteTeamId)) {
            _tmpInviteTeamId = null
          } else {
            _tmpInviteTeamId = _stmt.getText(_columnIndexOfInviteTeamId)
          }
          val _tmpInviteTeamName: String?
          if (_stmt.isNull(_columnIndexOfInviteTeamName)) {
            _tmpInviteTeamName = null
          } else {
            _tmpInviteTeamName = _stmt.getText(_columnIndexOfInviteTeamName)
          }
          val _tmpInviteThumbnailUrl: String?
          if (_stmt.isNull(_columnIndexOfInviteThumbnailUrl)) {
            _tmpInviteThumbnailUrl = null
          } else {
            _tmpInviteThumbnailUrl = _stmt.getText(_columnIndexOfInviteThumbnailUrl)
          }
          val _tmpCreatedAt: Date?
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            // A NULL createdAt is passed to the converter as a null Long.
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          val _tmp_1: Date? = __converters.fromTimestamp(_tmp)
          if (_tmp_1 == null) {
            // A null Date for createdAt throws IllegalStateException, which aborts the whole call
            // rather than skipping the row. The finally block still closes the statement.
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _tmpCreatedAt = _tmp_1
          }
          val _tmpEditedAt: Date?
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfEditedAt)
          }
          // editedAt passes through without a null check, so a NULL column simply becomes a null
          // editedAt.
          _tmpEditedAt = __converters.fromTimestamp(_tmp_2)
          val _tmpDeleted: Boolean
          val _tmp_3: Int
          // The integer is read as a Long and narrowed to Int. For example, 1 becomes true and 0
          // becomes false.
          _tmp_3 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_3 != 0
          _result =
              CachedChatMessage(_tmpId,_tmpConversationId,_tmpSenderId,_tmpKind,_tmpBody,_tmpVideoUuid,_tmpVideoTitle,_tmpVideoThumbnailUrl,_tmpInviteToken,_tmpInviteTeamId,_tmpInviteTeamName,_tmpInviteThumbnailUrl,_tmpCreatedAt,_tmpEditedAt,_tmpDeleted)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement whether the mapping returned normally or
        // threw.
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to `limit` messages of one conversation, newest first.
   */
  public override suspend fun getLatest(conversationId: String, limit: Int): List<CachedChatMessage>
      {
    val _sql: String =
        "SELECT * FROM CachedChatMessage WHERE conversationId = ? ORDER BY createdAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        _argIndex = 2
        // The limit is bound as a Long because the statement only accepts integer binds of that
        // type.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfVideoUuid: Int = getColumnIndexOrThrow(_stmt, "videoUuid")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfVideoThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "videoThumbnailUrl")
        val _columnIndexOfInviteToken: Int = getColumnIndexOrThrow(_stmt, "inviteToken")
        val _columnIndexOfInviteTeamId: Int = getColumnIndexOrThrow(_stmt, "inviteTeamId")
        val _columnIndexOfInviteTeamName: Int = getColumnIndexOrThrow(_stmt, "inviteTeamName")
        val _columnIndexOfInviteThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "inviteThumbnailUrl")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        // Stays empty when the conversation has no rows, so callers get an empty list rather than
        // null.
        val _result: MutableList<CachedChatMessage> = mutableListOf()
        // Each successful step() yields one row, and rows are added in the query's order, newest
        // first.
        while (_stmt.step()) {
          val _item: CachedChatMessage
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpBody: String?
          if (_stmt.isNull(_columnIndexOfBody)) {
            _tmpBody = null
          } else {
            _tmpBody = _stmt.getText(_columnIndexOfBody)
          }
          val _tmpVideoUuid: String?
          if (_stmt.isNull(_columnIndexOfVideoUuid)) {
            _tmpVideoUuid = null
          } else {
            _tmpVideoUuid = _stmt.getText(_columnIndexOfVideoUuid)
          }
          val _tmpVideoTitle: String?
          if (_stmt.isNull(_columnIndexOfVideoTitle)) {
            _tmpVideoTitle = null
          } else {
            _tmpVideoTitle = _stmt.getText(_columnIndexOfVideoTitle)
          }
          val _tmpVideoThumbnailUrl: String?
          if (_stmt.isNull(_columnIndexOfVideoThumbnailUrl)) {
            _tmpVideoThumbnailUrl = null
          } else {
            _tmpVideoThumbnailUrl = _stmt.getText(_columnIndexOfVideoThumbnailUrl)
          }
          val _tmpInviteToken: String?
          if (_stmt.isNull(_columnIndexOfInviteToken)) {
            _tmpInviteToken = null
          } else {
            _tmpInviteToken = _stmt.getText(_columnIndexOfInviteToken)
          }
          val _tmpInviteTeamId: String?
          if (_stmt.isNull(_columnIndexOfInviteTeamId)) {
            _tmpInviteTeamId = null
          } else {
            _tmpInviteTeamId = _stmt.getText(_columnIndexOfInviteTeamId)
          }
          val _tmpInviteTeamName: String?
          if (_stmt.isNull(_columnIndexOfInviteTeamName)) {
            _tmpInviteTeamName = null
          } else {
            _tmpInviteTeamName = _stmt.getText(_columnIndexOfInviteTeamName)
          }
          val _tmpInviteThumbnailUrl: String?
          if (_stmt.isNull(_columnIndexOfInviteThumbnailUrl)) {
            _tmpInviteThumbnailUrl = null
          } else {
            _tmpInviteThumbnailUrl = _stmt.getText(_columnIndexOfInviteThumbnailUrl)
          }
          val _tmpCreatedAt: Date?
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          val _tmp_1: Date? = __converters.fromTimestamp(_tmp)
          if (_tmp_1 == null) {
            // Same rule as in getById: a row with a NULL createdAt makes the whole list call throw
            // instead of being left out of the result.
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _tmpCreatedAt = _tmp_1
          }
          val _tmpEditedAt: Date?
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfEditedAt)
          }
          _tmpEditedAt = __converters.fromTimestamp(_tmp_2)
          val _tmpDeleted: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_3 != 0
          _item =
              CachedChatMessage(_tmpId,_tmpConversationId,_tmpSenderId,_tmpKind,_tmpBody,_tmpVideoUuid,_tmpVideoTitle,_tmpVideoThumbnailUrl,_tmpInviteToken,_tmpInviteTeamId,_tmpInviteTeamName,_tmpInviteThumbnailUrl,_tmpCreatedAt,_tmpEditedAt,_tmpDeleted)
          _result.add(_item)
        }
        // The list keeps the DESC order of the query.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads an older page: up to `limit` messages of the conversation that are strictly older than
   * `before`, newest first.
   */
  public override suspend fun getBefore(
    conversationId: String,
    before: Date,
    limit: Int,
  ): List<CachedChatMessage> {
    val _sql: String =
        "SELECT * FROM CachedChatMessage WHERE conversationId = ? AND createdAt < ? ORDER BY createdAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        _argIndex = 2
        // The cursor goes through the same converter as stored rows. If the converter returns
        // null, NULL is bound, `createdAt < NULL` is never true, and the result is an empty list.
        val _tmp: Long? = __converters.dateToTimestamp(before)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp)
        }
        _argIndex = 3
        // The third placeholder is the row cap. It follows the same zero and negative rules as
        // getLatest.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfVideoUuid: Int = getColumnIndexOrThrow(_stmt, "videoUuid")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfVideoThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "videoThumbnailUrl")
        val _columnIndexOfInviteToken: Int = getColumnIndexOrThrow(_stmt, "inviteToken")
        val _columnIndexOfInviteTeamId: Int = getColumnIndexOrThrow(_stmt, "inviteTeamId")
        val _columnIndexOfInviteTeamName: Int = getColumnIndexOrThrow(_stmt, "inviteTeamName")
        val _columnIndexOfInviteThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "inviteThumbnailUrl")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<CachedChatMessage> = mutableListOf()
        while (_stmt.step()) {
          val _item: CachedChatMessage
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpBody: String?
          if (_stmt.isNull(_columnIndexOfBody)) {
            _tmpBody = null
          } else {
            _tmpBody = _stmt.getText(_columnIndexOfBody)
          }
          val _tmpVideoUuid: String?
          if (_stmt.isNull(_columnIndexOfVideoUuid)) {
            _tmpVideoUuid = null
          } else {
            _tmpVideoUuid = _stmt.getText(_columnIndexOfVideoUuid)
          }
          val _tmpVideoTitle: String?
          if (_stmt.isNull(_columnIndexOfVideoTitle)) {
            _tmpVideoTitle = null
          } else {
            _tmpVideoTitle = _stmt.getText(_columnIndexOfVideoTitle)
          }
          val _tmpVideoThumbnailUrl: String?
          if (_stmt.isNull(_columnIndexOfVideoThumbnailUrl)) {
            _tmpVideoThumbnailUrl = null
          } else {
            _tmpVideoThumbnailUrl = _stmt.getText(_columnIndexOfVideoThumbnailUrl)
          }
          val _tmpInviteToken: String?
          if (_stmt.isNull(_columnIndexOfInviteToken)) {
            _tmpInviteToken = null
          } else {
            _tmpInviteToken = _stmt.getText(_columnIndexOfInviteToken)
          }
          val _tmpInviteTeamId: String?
          if (_stmt.isNull(_columnIndexOfInviteTeamId)) {
            _tmpInviteTeamId = null
          } else {
            _tmpInviteTeamId = _stmt.getText(_columnIndexOfInviteTeamId)
          }
          val _tmpInviteTeamName: String?
          if (_stmt.isNull(_columnIndexOfInviteTeamName)) {
            _tmpInviteTeamName = null
          } else {
            _tmpInviteTeamName = _stmt.getText(_columnIndexOfInviteTeamName)
          }
          val _tmpInviteThumbnailUrl: String?
          if (_stmt.isNull(_columnIndexOfInviteThumbnailUrl)) {
            _tmpInviteThumbnailUrl = null
          } else {
            _tmpInviteThumbnailUrl = _stmt.getText(_columnIndexOfInviteThumbnailUrl)
          }
          val _tmpCreatedAt: Date?
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          val _tmp_2: Date? = __converters.fromTimestamp(_tmp_1)
          if (_tmp_2 == null) {
            // A stored NULL createdAt throws here as well, ending the page load. The statement is
            // still closed in finally.
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _tmpCreatedAt = _tmp_2
          }
          val _tmpEditedAt: Date?
          val _tmp_3: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfEditedAt)
          }
          _tmpEditedAt = __converters.fromTimestamp(_tmp_3)
          val _tmpDeleted: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_4 != 0
          _item =
              CachedChatMessage(_tmpId,_tmpConversationId,_tmpSenderId,_tmpKind,_tmpBody,_tmpVideoUuid,_tmpVideoTitle,_tmpVideoThumbnailUrl,_tmpInviteToken,_tmpInviteTeamId,_tmpInviteTeamName,_tmpInviteThumbnailUrl,_tmpCreatedAt,_tmpEditedAt,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        // Releases the statement even when a row fails to convert.
        _stmt.close()
      }
    }
  }

  /**
   * Removes every cached message in one write transaction. Afterwards the reads return null or
   * empty lists until new rows are upserted.
   */
  public override suspend fun deleteAll(): Unit {
    val _sql: String = "DELETE FROM CachedChatMessage"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step() runs the DELETE. There are no result rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list. __converters is constructed directly in this class.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
