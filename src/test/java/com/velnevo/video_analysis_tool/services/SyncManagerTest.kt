/*
 * Signs up a user, seeds the backend's users, videos and athletes tables directly, runs
 * SyncManager.performFullSync and reads Room to see what came down. One test checks the video and
 * athlete columns, including the cloud ids. The other checks how timestamps with microseconds or a
 * non-UTC offset become Date milliseconds. In both tests the profile is read through
 * userRepository.getUser before the sync runs.
 */
package com.velnevo.video_analysis_tool.services

import androidx.test.core.app.ApplicationProvider
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.backend.BackendStandIn
import com.velnevo.video_analysis_tool.backend.js
import com.velnevo.video_analysis_tool.backend.now
import com.velnevo.video_analysis_tool.testing.BackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.time.Instant
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncManagerTest {
    @get:Rule
    val backend = BackendRule()

    @Test
    fun aFullSyncBringsTheUsersCloudVideosAndAthletesIntoRoom() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<MyApplication>()
        MyApplication.authRepository.createUserWithEmailAndPassword("coach@example.com", "secret-pass-1")
        val userId = MyApplication.authRepository.currentUser!!.id
        // What another device of this user left in the cloud: the profile, a video, an athlete.
        fun insert(table: String, vararg values: Pair<String, Any?>) =
            BackendStandIn.db.insert(table, values.associate { it.first to js(it.second) })
        insert("users", "user_id" to userId, "email" to "coach@example.com", "name" to "Coach", "type" to "coach",
            "account_level" to "free")
        // video_uploaded is true and the size is 2048, and the local row must keep both, the size
        // as a Long.
        val video = insert("videos", "user_id" to userId, "title" to "Block start", "video_path" to "/video/start.mp4",
            "updated_at" to now(), "tags" to listOf("sprint"), "file_size" to 2048, "video_url" to "", "thumbnail_url" to "",
            "video_uploaded" to true)
        val athlete = insert("athletes", "user_id" to userId, "name" to "Ana", "sport" to "Track", "team" to "North",
            "last_updated" to "2026-12-01T10:00:00.000+00:00")
        MyApplication.userRepository.getUser(context, userId)

        SyncManager().performFullSync(this, context)

        val local = MyApplication.db.videoDao().getAll().single()
        // The local cloudId is the backend row's integer id, read back through toString.
        assertEquals(
            listOf(video["id"].toString().toInt(), "Block start", "/video/start.mp4", listOf("sprint"), 2048L, true),
            listOf(local.cloudId, local.title, local.videoPath, local.tags, local.fileSize, local.videoUploaded),
        )
        val localAthlete = MyApplication.db.athleteDao().getAll().single()
        // The athlete's id prints with JSON quotes, so they are trimmed off before it is compared
        // with cloudUuid.
        assertEquals(listOf(athlete["id"].toString().trim('"'), "Ana", "Track", "North"),
            listOf(localAthlete.cloudUuid, localAthlete.name, localAthlete.sport, localAthlete.team))
    }

    @Test
    fun cloudTimesWithMicrosecondsKeepTheirMilliseconds() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<MyApplication>()
        MyApplication.authRepository.createUserWithEmailAndPassword("coach@example.com", "secret-pass-1")
        val userId = MyApplication.authRepository.currentUser!!.id
        BackendStandIn.db.insert("users", mapOf("user_id" to js(userId), "email" to js("coach@example.com"),
            "type" to js("coach"), "account_level" to js("free")))
        // created_at has six fractional digits, and updated_at has a +02:00 offset.
        BackendStandIn.db.insert("videos", mapOf("user_id" to js(userId), "title" to js("Block start"),
            "video_path" to js("/video/start.mp4"), "created_at" to js("2026-12-01T10:00:00.123456+00:00"),
            "updated_at" to js("2026-12-01T10:00:00+02:00"), "video_url" to js(""), "thumbnail_url" to js("")))
        MyApplication.userRepository.getUser(context, userId)

        SyncManager().performFullSync(this, context)

        val local = MyApplication.db.videoDao().getAll().single()
        // The fraction .123456 keeps its first three digits as 123 ms.
        assertEquals(Instant.parse("2026-12-01T10:00:00.123Z").toEpochMilli(), local.created.time)
        // A time of 10:00 at +02:00 is stored as the instant 08:00 UTC.
        assertEquals(Instant.parse("2026-12-01T08:00:00Z").toEpochMilli(), local.updatedAt.time)
    }
}
