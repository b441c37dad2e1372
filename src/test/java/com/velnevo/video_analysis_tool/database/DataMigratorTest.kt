/*
 * Fills an in-memory ObjectBox store with objects of every old entity type and runs
 * DataMigrator.migrateAllData into the app's Room database and shared prefs. It then checks each
 * field that carried over. Athletes, tags, videos and shared videos are compared field by field.
 * The review tracker is read with raw SQL. Settings are checked as translated preference strings
 * and as per-tool colour ints.
 */
package com.velnevo.video_analysis_tool.database

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.objectbox.AthleteObjectBox
import com.velnevo.video_analysis_tool.objectbox.ReviewTrackerObjectBox
import com.velnevo.video_analysis_tool.objectbox.SettingsObjectBox
import com.velnevo.video_analysis_tool.objectbox.SharedVideoObjectBox
import com.velnevo.video_analysis_tool.objectbox.TagObjectBox
import com.velnevo.video_analysis_tool.objectbox.VideoObjectBox
import io.objectbox.InMemoryBoxStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/**
 * The old ObjectBox store moved into Room and the prefs. The store is held in memory (see
 * InMemoryBoxStore), its lists as ObjectBox reads them back: java.util.ArrayList.
 */
@RunWith(RobolectricTestRunner::class)
class DataMigratorTest {

    @Test
    fun everyEntityTypeMovesIntoRoomAndPrefs() = runBlocking {
        // The second video leaves out the title, has athleteId -1 and no cloudId, is deleted, and
        // keeps its thumbnail outside /thumbnail/. It covers the values that must pass through
        // unchanged.
        val store = InMemoryBoxStore.of(
            AthleteObjectBox(7, "Ana", "Track", "North", "user-1", "/profile/ana.jpg", Date(1_000), "athlete-uuid"),
            TagObjectBox(3, "sprint"),
            VideoObjectBox(
                id = 11, title = "Start", videoPath = "/video/a.mp4", thumbnailPath = "/thumbnail/a.jpg",
                created = Date(2_000), resolution = "1080p", frameRate = 60, tags = arrayListOf("sprint"), athleteId = 7,
                cloudId = 40, cloudAthleteIds = arrayListOf("athlete-uuid"), updatedAt = Date(3_000),
                lastViewed = Date(4_000), fileSize = 1234,
            ),
            VideoObjectBox(
                id = 12, videoPath = "/video/b.mp4", thumbnailPath = "/other/b.jpg", created = Date(2_000),
                resolution = "4k", frameRate = 30, tags = arrayListOf(), athleteId = -1, cloudId = null,
                cloudAthleteIds = arrayListOf(), updatedAt = Date(3_000), lastViewed = Date(4_000), fileSize = 1, deleted = true,
            ),
            SharedVideoObjectBox(5, 90, 40, "user-1", "user-2", null),
            SettingsObjectBox(1, "back", "4k60", 0.5, true, "line-arrow", """{"circle": 4294901760, "pen": 1}""", 7),
            ReviewTrackerObjectBox(2, 9, null, 1),
        )
        // The migrator writes into the app-wide database and prefs, and the assertions read them
        // back from there.
        val db = MyApplication.db

        DataMigrator(store, db).migrateAllData()

        val athlete = db.athleteDao().getAll().single()
        assertEquals(listOf(7, "Ana", "Track", "North", "user-1", "/profile/ana.jpg", Date(1_000), "athlete-uuid"),
            with(athlete) { listOf(id, name, sport, team, userId, profilePicture, lastUpdated, cloudUuid) })
        assertEquals(listOf(Tag(3, "sprint")), db.tagDao().getAll())

        val videos = db.videoDao().getAll().sortedBy { it.id }
        // The old ObjectBox ids 11 and 12 are kept as the Room ids.
        assertEquals(listOf(11, 12), videos.map { it.id })
        with(videos[0]) {
            // Old thumbnails under /thumbnail/ now live below the app's root folder.
            assertEquals("/app_flutter/thumbnail/a.jpg", thumbnailPath)
            assertEquals(listOf("Start", "/video/a.mp4", "1080p", 60, 7, 40, 1234L), listOf(title, videoPath, resolution, frameRate, athleteId, cloudId, fileSize))
            assertEquals(listOf("sprint") to listOf("athlete-uuid"), tags to cloudAthleteIds)
            assertEquals(listOf(Date(2_000), Date(3_000), Date(4_000)), listOf(created, updatedAt, lastViewed))
            assertFalse(deleted)
        }
        // A thumbnail outside /thumbnail/ keeps its path, the null cloudId stays null and the
        // deleted flag carries over.
        assertEquals(listOf("/other/b.jpg", null, true), with(videos[1]) { listOf(thumbnailPath, cloudId, deleted) })

        // The shared video is looked up by its video id 40, and all six fields must match,
        // including the trailing null.
        assertEquals(SharedVideo(5, 90, 40, "user-1", "user-2", null), db.sharedVideoDao().getByVideoId(40).single())

        // ReviewTracker is queried with raw SQL on the open helper, and the columns are read by
        // position.
        db.openHelper.readableDatabase.query("SELECT id, videoAnalysisPageViews, numberOfTimesShown, lastShown FROM ReviewTracker").use {
            it.moveToFirst()
            assertEquals(listOf(2L, 9L, 1L), listOf(it.getLong(0), it.getLong(1), it.getLong(2)))
            // A tracker that was never shown gets the migration's time.
            assert(it.getLong(3) > 0)
        }

        val prefs = MyApplication.sharedPrefs
        // The camera string is copied as it is, but the other settings are mapped: 4k60 becomes
        // 4K60fps, 0.5 becomes 1/2x, line-arrow becomes STRAIGHT_ARROW and 7 becomes Keep files
        // for 7 days.
        assertEquals("back", prefs.getString("default_camera", null))
        assertEquals("4K60fps", prefs.getString("default_resolution", null))
        assertEquals("1/2x", prefs.getString("default_speed", null))
        assertEquals(true, prefs.getBoolean("remember_drawing_tools", false))
        assertEquals("STRAIGHT_ARROW", prefs.getString("default_tool", null))
        assertEquals("Keep files for 7 days", prefs.getString("catch_duration", null))
        // Known tools keep their colour; unknown ones ("pen") are dropped.
        assertEquals(0xFFFF0000.toInt(), prefs.getInt("CIRCLE_color", 0))
        // The colour 4294901760 from the JSON, read as an Int, equals 0xFFFF0000.toInt(). It is
        // stored under CIRCLE_color, the upper-cased tool name plus _color.
        assertFalse(prefs.contains("pen_color"))
    }
}
