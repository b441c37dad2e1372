/*
 * Checks the Room DAOs on an in-memory AppDatabase under Robolectric. Each test builds rows with
 * the video helper or an entity constructor, writes them through a DAO and reads them back with
 * the lookup callers use. JUnit creates a new instance for each test, so each test gets its own
 * database, and the @After method closes it. Suspend DAO calls run inside runBlocking.
 */
package com.velnevo.video_analysis_tool.database

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** The queries callers rely on, through the hand-written DAOs on an in-memory database. */
@RunWith(RobolectricTestRunner::class)
class DaoTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Context>(), AppDatabase::class.java).build()

    @After
    fun close() = db.close()

    /**
     * Builds a Video with id 0 so that the insert gets a new id. Only the title, cloudId and the
     * deleted, shared and uploaded flags vary. The path is derived from the title as
     * /video/<title>.mp4, which the path lookups depend on.
     */
    private fun video(
        title: String,
        cloudId: Int? = null,
        deleted: Boolean = false,
        shared: Boolean = false,
        uploaded: Boolean = false,
    ) = Video(
        0, title, "/video/$title.mp4", "", Date(1_000), "1920x1080", 30, mutableListOf("drill"), 7,
        mutableListOf("a-1"), cloudId, null, Date(2_000), Date(3_000), 100, deleted, shared = shared, videoUploaded = uploaded,
    )

    @Test
    fun videoRowsRoundTripAndNewIdsAreAssigned() = runBlocking {
        val dao = db.videoDao()
        // The entity's id is 0, so the id returned by insert must be a newly assigned, non-zero
        // one.
        val id = dao.insert(video("first", cloudId = 11)).toInt()
        assertNotEquals(0, id)

        val stored = dao.findById(id)!!
        // Equality with copy(id = id) shows that every column survives the round trip, including
        // the tag lists, the cloud athlete lists and the three dates.
        assertEquals(video("first", cloudId = 11).copy(id = id), stored)
        assertEquals(id, dao.findByCloudId(11)!!.id)
        // findByPathContaining matches a substring: firs finds /video/first.mp4.
        assertEquals(id, dao.findByPathContaining("firs")!!.id)

        // The targeted updates of the thumbnail path and the cloud uuid must keep the title that
        // the full update changed just before them.
        dao.update(stored.copy(title = "renamed"))
        dao.updateThumbnailPath(id, "/thumbnail/first.webp")
        dao.updateCloudUuid(id, "uuid-1")
        val updated = dao.findById(id)!!
        assertEquals(listOf("renamed", "/thumbnail/first.webp", "uuid-1"), listOf(updated.title, updated.thumbnailPath, updated.cloudUuid))

        dao.delete(updated)
        assertNull(dao.findById(id))
    }

    @Test
    fun uploadQueriesSelectTheRightVideos() = runBlocking {
        val dao = db.videoDao()
        dao.insertAll(
            video("own", cloudId = 1),
            video("done", cloudId = 2, uploaded = true),
            video("gone", deleted = true),
            video("shared", cloudId = 3, shared = true),
        )

        // Only own is returned. Each other row differs from it: done is uploaded, gone is deleted
        // and has no cloudId, and shared is shared.
        assertEquals(listOf("own"), dao.getAllNotUploaded().map { it.title })
        assertEquals(listOf("shared"), dao.getSharedNotKnownUploaded().map { it.title })
        // Thumbnail uploads include the already uploaded done row but leave out the deleted and
        // the shared ones, and the list comes back in insertion order.
        assertEquals(listOf("own", "done"), dao.getThumbnailsNeedingUpload().map { it.title })
        // Three of the four rows are not deleted.
        assertEquals(3, dao.getAllNotDeleted().size)
        val ids = dao.getAll().map { it.id }
        // getByIds returns only the rows whose ids are passed, here the first two.
        assertEquals(2, dao.getByIds(ids.take(2)).size)

        // Once own is marked uploaded, getAllNotUploaded has nothing left to return.
        dao.updateVideoUploaded(dao.findByPath("/video/own.mp4")!!.id, true)
        assertEquals(emptyList<Video>(), dao.getAllNotUploaded())
    }

    @Test
    fun observedVideosFollowWrites() = runBlocking {
        val dao = db.videoDao()
        // first() takes the Flow's current value, so the second call sees the row inserted in
        // between.
        assertEquals(0, dao.observeAllVideos().first().size)
        dao.insert(video("new"))
        assertEquals(listOf("new"), dao.observeAllVideos().first().map { it.title })
    }

    @Test
    fun tagsAthletesAndSharesAreFoundByTheirKeys() = runBlocking {
        val tagId = db.tagDao().insert(Tag(null, "Drill")).toInt()
        // getByNameIgnoreCase finds Drill from drill, while getByName compares exactly and returns
        // null.
        assertEquals(Tag(tagId, "Drill"), db.tagDao().getByNameIgnoreCase("drill"))
        assertNull(db.tagDao().getByName("drill"))

        val athlete = Athlete(0, "Ann", "Tennis", "A", "", "", "cloud-7", "", Date(5_000))
        val athleteId = db.athleteDao().insert(athlete).toInt()
        assertEquals(athlete.copy(id = athleteId), db.athleteDao().getByCloudId("cloud-7"))
        assertEquals(athleteId, db.athleteDao().getById(athleteId).id)

        db.sharedVideoDao().insert(SharedVideo(0, 40, 9, "coach", "ann"))
        db.sharedVideoDao().insert(SharedVideo(0, 41, 9, "coach", "bob"))
        // Both shares of video 9 come back, in insertion order; the second constructor argument is
        // the cloud id that getByCloudId matches.
        assertEquals(listOf("ann", "bob"), db.sharedVideoDao().getByVideoId(9).map { it.sharedWithUserId })
        assertEquals("bob", db.sharedVideoDao().getByCloudId(41)!!.sharedWithUserId)
    }

    @Test
    fun cachedChatPagesAndTeamsReplace() = runBlocking {
        val messages = (1..5).map {
            CachedChatMessage("m$it", "c1", "u", "TEXT", "hi $it", null, null, null, null, null, null, null, Date(it * 1_000L), null, false)
        }
        db.cachedChatMessageDao().upsertAll(messages)
        // Messages m1 to m5 are dated 1 to 5 seconds. getLatest sorts newest first and applies the
        // limit, so a limit of 2 gives m5 then m4.
        assertEquals(listOf("m5", "m4"), db.cachedChatMessageDao().getLatest("c1", 2).map { it.id })
        // getBefore keeps only messages strictly earlier than 3 seconds, newest first. m3, dated
        // exactly 3 s, is left out.
        assertEquals(listOf("m2", "m1"), db.cachedChatMessageDao().getBefore("c1", Date(3_000), 10).map { it.id })

        val team = CachedTeam(id = "t1", name = "b", joinCode = "X", ownerId = "o", createdAt = Date(1))
        db.cachedTeamDao().upsertAll(listOf(team, team.copy(id = "t2", name = "A")))
        // replaceAll drops t1, which is missing from the new list, and keeps t2 and t3, which
        // getAll lists as t2 then t3.
        db.cachedTeamDao().replaceAll(listOf(team.copy(id = "t3", name = "c"), team.copy(id = "t2", name = "A")))
        assertEquals(listOf("t2", "t3"), db.cachedTeamDao().getAll().map { it.id })
    }
}
