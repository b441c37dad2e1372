/*
 * Supplies the concrete database behind AppDatabase. On first open, the open delegate creates
 * every table and Room's identity row. The TABLES list feeds the invalidation tracker,
 * dropAllTables and clearAllTables, and each DAO is built lazily over this instance. Adding a
 * table means changing CREATE_STATEMENTS, TABLES and TABLES_DAOS together, along with the entities
 * list in AppDatabase, because each is consulted on its own.
 */
package com.velnevo.video_analysis_tool.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.RoomOpenDelegateMarker
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Hand-written counterpart of the class Room's code generator would write for [AppDatabase]
 * (Room.databaseBuilder finds it by this name): the schema, its opening and the DAO instances.
 */
class AppDatabase_Impl : AppDatabase() {
    /**
     * Each DAO is made on first call and then reused, so every caller of videoDao() and the others
     * shares one instance per database.
     */
    private val videoDao by lazy { VideoDao_Impl(this) }
    private val tagDao by lazy { TagDao_Impl(this) }
    private val athleteDao by lazy { AthleteDao_Impl(this) }
    private val sharedVideoDao by lazy { SharedVideoDao_Impl(this) }
    private val messageDao by lazy { MessageDao_Impl(this) }
    private val reviewTrackerDao by lazy { ReviewTrackerDao_Impl(this) }
    private val updateDataDao by lazy { UpdateDataDao_Impl(this) }
    private val cachedChatMessageDao by lazy { CachedChatMessageDao_Impl(this) }
    private val cachedConversationDao by lazy { CachedConversationDao_Impl(this) }
    private val cachedTeamDao by lazy { CachedTeamDao_Impl(this) }

    /**
     * The same hash is passed as both the identity hash and the legacy hash; when Room opens an
     * existing file, it compares them with the value stored in room_master_table.
     */
    override fun createOpenDelegate(): RoomOpenDelegateMarker = object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
        override fun createAllTables(connection: SQLiteConnection) {
            CREATE_STATEMENTS.forEach { connection.execSQL(it) }
            connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
            // Room reads the stored identity hash back from the row with id 42, so that row is
            // written in the same pass that creates the tables.
            connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
        }

        override fun dropAllTables(connection: SQLiteConnection) {
            // Drops only the app tables named in TABLES; room_master_table is left in place.
            TABLES.forEach { connection.execSQL("DROP TABLE IF EXISTS `$it`") }
        }

        override fun onCreate(connection: SQLiteConnection) {}

        // Starts the invalidation tracker on every open; Flow queries such as AthleteDao.getData
        // rely on it to emit again after a write.
        override fun onOpen(connection: SQLiteConnection) = internalInitInvalidationTracker(connection)

        override fun onPreMigrate(connection: SQLiteConnection) {}

        override fun onPostMigrate(connection: SQLiteConnection) {}

        // Version 1 is the only schema, so there is nothing older to check against.
        override fun onValidateSchema(connection: SQLiteConnection): ValidationResult = ValidationResult(true, null)
    }

    /**
     * The two empty maps mean there are no shadow tables and no views. Each name in TABLES must
     * equal its CREATE TABLE name, for example cached_conversations rather than the class name.
     */
    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, mutableMapOf(), mutableMapOf(), *TABLES)

    /**
     * Empties every table in TABLES. The false argument is Room's foreign-key flag, so no
     * foreign-key handling is done while clearing.
     */
    override fun clearAllTables() = performClear(false, *TABLES)

    // Each DAO implementation makes its own Converters, so none is required from the builder.
    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> =
        TABLES_DAOS.associateWith { emptyList() }

    /**
     * With only one schema version, there are no auto-migrations and no specs for them.
     */
    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

    override fun createAutoMigrations(
        autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>,
    ): List<Migration> = emptyList()

    override fun videoDao(): VideoDao = videoDao
    override fun tagDao(): TagDao = tagDao
    override fun athleteDao(): AthleteDao = athleteDao
    override fun sharedVideoDao(): SharedVideoDao = sharedVideoDao
    override fun messageDao(): MessageDao = messageDao
    override fun reviewTrackerDao(): ReviewTrackerDao = reviewTrackerDao
    override fun updateDataDao(): UpdateDataDao = updateDataDao
    override fun cachedChatMessageDao(): CachedChatMessageDao = cachedChatMessageDao
    override fun cachedConversationDao(): CachedConversationDao = cachedConversationDao
    override fun cachedTeamDao(): CachedTeamDao = cachedTeamDao

    private companion object {
        const val IDENTITY_HASH = "5b1f0c1e0d2a4e6f8a9b7c3d2e1f0a91"

        val TABLES = arrayOf(
            "Video", "Tag", "Athlete", "SharedVideo", "Message", "ReviewTracker", "UpdateData", "CachedChatMessage",
            "cached_conversations", "cached_teams",
        )

        val TABLES_DAOS: List<KClass<*>> = listOf(
            VideoDao::class, TagDao::class, AthleteDao::class, SharedVideoDao::class, MessageDao::class,
            ReviewTrackerDao::class, UpdateDataDao::class, CachedChatMessageDao::class, CachedConversationDao::class,
            CachedTeamDao::class,
        )

        /**
         * createAllTables runs these in this order. The CachedChatMessage statement is written out
         * here: its nullable Kotlin fields become columns without NOT NULL, and its Date and
         * Boolean fields are stored as INTEGER.
         */
        val CREATE_STATEMENTS = listOf(
            VideoDao_Impl.CREATE_TABLE,
            TagDao_Impl.CREATE_TABLE,
            AthleteDao_Impl.CREATE_TABLE,
            SharedVideoDao_Impl.CREATE_TABLE,
            MessageDao_Impl.CREATE_TABLE,
            ReviewTrackerDao_Impl.CREATE_TABLE,
            UpdateDataDao_Impl.CREATE_TABLE,
            "CREATE TABLE IF NOT EXISTS `CachedChatMessage` (`id` TEXT NOT NULL, `conversationId` TEXT NOT NULL, " +
                "`senderId` TEXT NOT NULL, `kind` TEXT NOT NULL, `body` TEXT, `videoUuid` TEXT, `videoTitle` TEXT, " +
                "`videoThumbnailUrl` TEXT, `inviteToken` TEXT, `inviteTeamId` TEXT, `inviteTeamName` TEXT, " +
                "`inviteThumbnailUrl` TEXT, `createdAt` INTEGER NOT NULL, `editedAt` INTEGER, `deleted` INTEGER NOT NULL, " +
                "PRIMARY KEY(`id`))",
            CachedConversationDao_Impl.CREATE_TABLE,
            CachedTeamDao_Impl.CREATE_TABLE,
        )
    }
}
