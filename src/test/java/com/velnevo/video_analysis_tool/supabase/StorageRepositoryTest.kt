/*
 * Exercises StorageRepository's video jobs end to end: saving recorded clips to the Room database,
 * uploading them and their thumbnails to storage buckets, and reporting bulk upload progress. It
 * also covers download, soft delete and recovery, sharing with athletes and syncing on the
 * athlete's side, annotations and local clean-up. Clips are real files under the app root whose
 * video track is registered with ShadowMediaExtractor, so the repository can read resolution and
 * frame rate. Uploads run on an IO scope and report back through callbacks or row changes, so
 * tests wait on a CompletableDeferred or poll the DAO. Each test signs up a user first, since a
 * free account keeps its videos local.
 */
package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import android.media.MediaFormat
import androidx.test.core.app.ApplicationProvider
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.annotations.AnnotationPoint
import com.velnevo.video_analysis_tool.annotations.AnnotationShapeV2
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.testing.BackendRule
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.storage.storage
import java.io.File
import java.util.Date
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** The jobs of StorageRepository against the backend stand-in, through MyApplication's client and database. */
@RunWith(RobolectricTestRunner::class)
class StorageRepositoryTest {
    @get:Rule val backend = BackendRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Both are getters, so each use reads MyApplication's current repository and DAO instead of
     * capturing one when the test class is built.
     */
    private val repo get() = MyApplication.storageRepository
    private val videoDao get() = MyApplication.db.videoDao()
    /**
     * This scope is passed to every repository call that launches background work. Tests wait for
     * that work through callbacks or polling rather than joining the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /** Signs up [email] with a profile on [level] and makes it the current user; returns its id. */
    private suspend fun signUp(email: String, level: String = "gold"): String {
        assertEquals("Success", MyApplication.authRepository.createUserWithEmailAndPassword(email, "secret1"))
        val id = MyApplication.authRepository.currentUser!!.id
        // The display name is the part of the email before the @, and the level defaults to gold,
        // which uploads.
        MyApplication.userRepository.createUser(VisualEyesUser(id, email, email.substringBefore("@"), "coach", _updatedAt = Date().time, accountLevel = level))
        MyApplication.userRepository.getUser(context, id)
        return id
    }

    /** A recorded clip in the app's video folder, readable as a 1920x1080 30 fps video. */
    private fun clip(name: String, size: Int = 300_000): File {
        // The content is a byte pattern taken from each index, so a downloaded copy can be
        // compared byte for byte. The parent folders are created first.
        val file = File(MyApplication.getRootDir(context), "video/$name").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size) { it.toByte() }) }
        // Registering a track under the file's path makes MediaExtractor report a 1920x1080 H.264
        // format at 30 fps, without any real video data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.absolutePath),
            MediaFormat.createVideoFormat("video/avc", 1920, 1080).apply { setInteger(MediaFormat.KEY_FRAME_RATE, 30) }, ByteArray(0))
        return file
    }

    /**
     * Builds a row matching a file made by clip(): its path is relative to the app root and starts
     * with /video/, and its fileSize is given explicitly.
     */
    private fun localVideo(name: String, size: Long) = Video(videoPath = "/video/$name", thumbnailPath = "", created = Date(), resolution = "1920x1080",
        frameRate = 30, athleteId = -1, updatedAt = Date(), lastViewed = Date(), fileSize = size)

    /**
     * Polls check every 100 ms until it holds, throwing a timeout after 30 seconds.
     */
    private suspend fun eventually(what: String, check: suspend () -> Boolean) = withTimeout(30_000) {
        while (!check()) delay(100)
    }

    /**
     * Turns uploadVideo's callback into a suspend result: the callback completes the deferred with
     * (success, error), and the wait is bounded to 30 seconds.
     */
    private suspend fun upload(video: Video, thumbnailUploaded: Boolean = false): Pair<Boolean, Exception?> {
        val done = CompletableDeferred<Pair<Boolean, Exception?>>()
        repo.uploadVideo(video, scope, context, thumbnailUploaded) { ok, e -> done.complete(ok to e) }
        return withTimeout(30_000) { done.await() }
    }

    @Test
    fun aRecordedVideoIsSavedUploadedByTusWithItsThumbnailAndAnUploadThatExistsCountsAsDone() = runBlocking {
        val uid = signUp("coach@example.com")
        val file = clip("clip.mp4")

        var saved: Video? = null
        // saved is read straight after the call, so the test relies on the callback having run
        // with the stored row by the time addVideoToDatabase returns.
        repo.addVideoToDatabase(file.absolutePath, context, scope) { saved = it }
        val id = saved!!.id
        // The row keeps the root-relative path, takes its resolution from the registered track,
        // and takes its size from the file's 300,000 bytes.
        val row = videoDao.findById(id)!!
        assertEquals("/video/clip.mp4", row.videoPath)
        assertEquals("1920x1080", row.resolution)
        assertEquals(300_000L, row.fileSize)

        // A gold account starts the upload on its own after saving; cloudId becoming non-null
        // marks the upload as finished.
        eventually("the upload") { videoDao.findById(id)!!.cloudId != null }
        val uploaded = videoDao.findById(id)!!
        assertTrue(uploaded.videoUploaded)
        assertNotNull(uploaded.cloudUuid)
        assertEquals(file.readBytes().toList(), MyApplication.supabase.storage.from("videos").downloadAuthenticated("$uid/clip.mp4").toList())
        assertEquals(uploaded.cloudId, repo.getCloudVideoById(uploaded.cloudId!!)!!.id)

        // Its thumbnail: stored once, a second upload finds it there
        val thumb = File(MyApplication.getRootDir(context), "thumbnail/clip.webp").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(9, 8, 7)) }
        uploaded.thumbnailPath = thumb.absolutePath
        assertTrue(repo.uploadThumbnail(uploaded))
        assertTrue(repo.getCloudVideoById(uploaded.cloudId!!)!!.thumbnailUploaded)
        // A true result on the second call means a thumbnail already present is not treated as a
        // failure.
        assertTrue(repo.uploadThumbnail(uploaded))
        assertEquals(listOf<Byte>(9, 8, 7), MyApplication.supabase.storage.from("video-thumbnails").downloadAuthenticated("$uid/clip.webp").toList())

        // The same file again: TUS creation answers 409, which counts as uploaded
        assertEquals(true to null, upload(uploaded.copy(id = 0), thumbnailUploaded = true))
    }

    @Test
    fun aFreeAccountKeepsTheVideoLocal() = runBlocking {
        // On the free level, addVideoToDatabase stores the row but no upload follows.
        signUp("free@example.com", level = "free")
        var saved: Video? = null
        repo.addVideoToDatabase("/video/free.mp4".also { clip("free.mp4") }, context, scope) { saved = it }
        // With no upload there is no change to wait for, so a fixed half-second pause gives any
        // upload a chance to show before the row is checked.
        delay(500)
        val row = videoDao.findById(saved!!.id)!!
        assertFalse(row.videoUploaded)
        assertEquals(null, row.cloudId)
    }

    @Test
    fun bulkUploadReportsProgressUpToAHundred() = runBlocking {
        signUp("bulk@example.com")
        // Both rows are inserted directly as not uploaded, next to their 1000-byte files, so
        // uploadAllVideos finds two pending videos.
        listOf("a.mp4", "b.mp4").forEach { clip(it, 1000); videoDao.insert(localVideo(it, 1000)) }

        repo.uploadAllVideos(scope, context)
        // Done means two completed and isUploading false. At that point progress is exactly 100,
        // nothing failed, and no row is left not uploaded.
        eventually("both uploads") { repo.bulkUploadState.value.let { it.completed == 2 && !it.isUploading } }
        assertEquals(100f, repo.bulkUploadState.value.progress)
        assertEquals(0, repo.bulkUploadState.value.failed)
        assertTrue(videoDao.getAllNotUploaded().isEmpty())
    }

    @Test
    fun aCloudVideoIsDownloadedDeletedAndRecovered() = runBlocking {
        signUp("dl@example.com")
        val file = clip("dl.mp4", 200_000)
        // The generated row id is written back onto the object, since the upload and the later
        // lookups go by id.
        val video = localVideo("dl.mp4", 200_000).apply { id = videoDao.insert(this).toInt() }
        assertEquals(true to null, upload(video))
        val cloudId = videoDao.findById(video.id)!!.cloudId!!
        // With the local file gone, only the download below can bring it back.
        file.delete()

        // Download: progress in percent, ending at 100, the file back under the root-relative path
        val progress = mutableListOf<Float>()
        // Every progress value is collected, so the whole range can be checked and not just the
        // end. A length of 200,000 shows the full content was written back.
        repo.downloadVideo(videoDao.findById(video.id)!!, context) { progress += it }
        assertEquals(100f, progress.last())
        assertTrue(progress.all { it in 0f..100f })
        assertEquals(200_000L, file.length())
        assertEquals("/video/dl.mp4", videoDao.findById(video.id)!!.videoPath)

        // Delete: soft in the cloud, file and row locally; then recovered in the cloud
        assertEquals(0, repo.deleteVideos(listOf(videoDao.findById(video.id)!!), context))
        assertFalse(file.exists())
        assertEquals(null, videoDao.findById(video.id))
        // The soft-deleted row is listed by its cloud id under the current user's id.
        assertEquals(listOf(cloudId), repo.getDeletedCloudVideos(MyApplication.userRepository.currentUser!!.userID).map { it.id })
        assertTrue(repo.recoverCloudVideo(cloudId))
        assertTrue(repo.getDeletedCloudVideos(MyApplication.userRepository.currentUser!!.userID).isEmpty())
        // An unknown cloud id makes recoverCloudVideo return false rather than throw.
        assertFalse(repo.recoverCloudVideo(9999))
    }

    @Test
    fun aVideoSharedWithAnAthleteSyncsToTheAthleteAndStaysThere() = runBlocking {
        // The athlete signs up first and the coach second, so the coach is current when the video
        // is uploaded and shared.
        val athleteId = signUp("athlete@example.com")
        val coachId = signUp("coach2@example.com")
        clip("shared.mp4", 1000)
        val video = localVideo("shared.mp4", 1000).apply { tags = mutableListOf("serve"); id = videoDao.insert(this).toInt() }
        assertEquals(true to null, upload(video))
        val shared = videoDao.findById(video.id)!!
        val athlete = Athlete(name = "Ath", sport = "", team = "", userId = athleteId, profilePicture = "", lastUpdated = Date())
            .apply { id = MyApplication.db.athleteDao().insert(this).toInt() }
        MyApplication.db.athleteDao().insert(Athlete(name = "Local", sport = "", team = "", userId = "", profilePicture = "", lastUpdated = Date()))

        assertTrue(repo.shareVideo(shared, setOf(athlete)))
        assertTrue(repo.shareVideo(shared, setOf(athlete))) // already shared
        // getSharedAthletes splits local athletes into sharedWith and notLinkedAthletes. After two
        // shares, the athlete's name still appears once.
        val byGroup = repo.getSharedAthletes(shared)
        assertEquals(listOf("Ath"), byGroup["sharedWith"]!!.map { it.name })
        assertEquals(listOf("Local"), byGroup["notLinkedAthletes"]!!.map { it.name })

        // The athlete's device: sync brings the coach's video in as shared, with its tags
        withContext(Dispatchers.IO) { MyApplication.db.clearAllTables() }
        assertEquals("Success", MyApplication.authRepository.signInWithEmailAndPassword("athlete@example.com", "secret1"))
        MyApplication.userRepository.getUser(context, athleteId)
        // The athlete uploads one video of their own, then the tables are cleared again, so sync
        // has to return both the own and the shared video.
        val own = localVideo("own.mp4", 10).also { clip("own.mp4", 10); it.id = videoDao.insert(it).toInt() }
        assertEquals(true to null, upload(own))
        withContext(Dispatchers.IO) { MyApplication.db.clearAllTables() }
        var first = false
        // The callback must have run by the time syncVideosAndThumbnails returns.
        repo.syncVideosAndThumbnails(context) { first = true }
        assertTrue(first)
        val synced = videoDao.getAll().associateBy { it.videoPath }
        assertEquals(setOf("/video/shared.mp4", "/video/own.mp4"), synced.keys)
        assertTrue(synced.getValue("/video/shared.mp4").shared)
        // The shared video comes in marked shared, owned by the coach, under the same
        // root-relative path as on the coach's side.
        assertEquals(coachId, synced.getValue("/video/shared.mp4").ownerUserId)

        // The older full sync keeps videos shared with the user too
        repo.syncVideos(context) {}
        // Running syncVideos over rows already synced still leaves two videos, and the shared
        // video's tag is stored in the tag table.
        assertEquals(2, videoDao.getAll().size)
        assertEquals(listOf("serve"), MyApplication.db.tagDao().getAll().map { it.name })
    }

    @Test
    fun annotationsAreSavedLoadedAndDeleted() = runBlocking {
        val uid = signUp("notes@example.com")
        // Shapes are compared whole, so a saved shape must load back equal in every field.
        val shape = AnnotationShapeV2("s1", "line", "#FF0000", 4.0, AnnotationPoint(0.1, 0.2), AnnotationPoint(0.3, 0.4))
        assertEquals(emptyList<AnnotationShapeV2>(), repo.loadAnnotations(uid, "VID-1"))
        assertTrue(repo.saveAnnotations(uid, "VID-1", listOf(shape)))
        // Loading with the user id upper-cased and the video id lower-cased still finds the saved
        // list, so both ids match regardless of case.
        assertEquals(listOf(shape), repo.loadAnnotations(uid.uppercase(), "vid-1"))
        assertTrue(repo.deleteAnnotations(uid, "VID-1"))
        // After deleteAnnotations, a load gives an empty list, the same as for a video never
        // saved.
        assertEquals(emptyList<AnnotationShapeV2>(), repo.loadAnnotations(uid, "VID-1"))
    }

    @Test
    fun cleanUpRemovesOnlyOldUploadedCopiesAndStorageIsCounted() = runBlocking {
        // Thirty days back, older than the 14-day limit passed to cleanUpVideos.
        val old = Date(System.currentTimeMillis() - 30L * 24 * 3600 * 1000)
        val kept = clip("kept.mp4", 10); val gone = clip("gone.mp4", 10); val local = clip("local.mp4", 10)
        // kept is uploaded but viewed now, gone is uploaded and last viewed 30 days ago, and local
        // is old but never uploaded; only gone has its file removed.
        videoDao.insert(localVideo("kept.mp4", 512L * 1024 * 1024).apply { cloudId = 1; videoUploaded = true })
        videoDao.insert(localVideo("gone.mp4", 512L * 1024 * 1024).apply { cloudId = 2; videoUploaded = true; lastViewed = old })
        videoDao.insert(localVideo("local.mp4", 0).apply { lastViewed = old })

        repo.cleanUpVideos(context, 14)
        assertTrue(kept.exists()); assertFalse(gone.exists()); assertTrue(local.exists())
        // Clean-up removes only the file: all three rows remain.
        assertEquals(3, videoDao.getAll().size)
        // The total comes from the rows' fileSize, not the files on disk: 512 MiB + 512 MiB + 0
        // gives 1.0, so a GB here is 1024^3 bytes.
        assertEquals(1.0, repo.getTotalVideoSizeInGB(), 0.0)
    }
}
