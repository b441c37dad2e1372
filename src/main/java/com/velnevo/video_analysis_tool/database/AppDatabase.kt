/*
 * Declares the Room database that MyApplication opens as app_database: ten entity tables at schema
 * version 1, and one DAO accessor per table, which callers reach through MyApplication.db. With
 * exportSchema = false, no schema file is written when the project builds.
 */
package com.velnevo.video_analysis_tool.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/** The app's local database. Its implementation is the hand-written [AppDatabase_Impl]. */
@Database(
    entities = [
        Video::class, Tag::class, Athlete::class, SharedVideo::class, Message::class, ReviewTracker::class,
        UpdateData::class, CachedChatMessage::class, CachedConversation::class, CachedTeam::class,
    ],
    version = 1,
    exportSchema = false,
)
/**
 * Set at database level, so Converters applies to every entity field and DAO query here, such as
 * the Date and Boolean columns.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun videoDao(): VideoDao
    abstract fun tagDao(): TagDao
    abstract fun athleteDao(): AthleteDao
    abstract fun sharedVideoDao(): SharedVideoDao
    abstract fun messageDao(): MessageDao
    abstract fun reviewTrackerDao(): ReviewTrackerDao
    abstract fun updateDataDao(): UpdateDataDao
    abstract fun cachedChatMessageDao(): CachedChatMessageDao
    abstract fun cachedConversationDao(): CachedConversationDao
    abstract fun cachedTeamDao(): CachedTeamDao
}
