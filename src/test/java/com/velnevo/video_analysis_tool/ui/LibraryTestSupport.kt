/*
 * Gives the UI tests shared helpers that insert Video and Athlete rows into MyApplication's Room
 * database and wait on the main looper. The insert helpers block with runBlocking and copy the
 * generated id back onto the returned object. They fill fixed defaults, so a test sets only the
 * fields it checks.
 */
package com.velnevo.video_analysis_tool.ui

import android.os.Looper
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.database.Video
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** Stored rows and waiting for the main looper, shared by the home, collections and tags tests. */
object LibraryTestSupport {
    /**
     * Milliseconds in one day, for building created dates a whole number of days apart.
     */
    const val DAY = 24L * 60 * 60 * 1000

    /** Runs the main looper until [condition] holds (a Room flow answers from its own thread). */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The looper is idled before each check, so results Room posts from its own thread are
            // delivered before the condition is read.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(10)
        }
    }

    fun storeVideo(
        title: String,
        created: Date = Date(),
        tags: List<String> = emptyList(),
        athleteId: Int = -1,
        cloudAthleteIds: List<String> = emptyList(),
        cloudId: Int? = null,
        videoPath: String = "/video/$title.mp4",
        deleted: Boolean = false,
    ): Video = runBlocking {
        // created is also used as updatedAt and lastViewed, and fileSize is fixed at 10.
        val video = Video(
            title = title, videoPath = videoPath, thumbnailPath = "", created = created, resolution = "1920x1080",
            frameRate = 30, tags = tags.toMutableList(), athleteId = athleteId, cloudAthleteIds = cloudAthleteIds.toMutableList(),
            cloudId = cloudId, updatedAt = created, lastViewed = created, fileSize = 10, deleted = deleted
        )
        // The insert's returned row id is written into id, so the returned Video can be passed to
        // code that looks rows up by id.
        video.apply { id = MyApplication.db.videoDao().insert(video).toInt() }
    }

    fun storeAthlete(name: String, cloudUuid: String? = null, userId: String = ""): Athlete = runBlocking {
        val athlete = Athlete(name = name, sport = "Running", team = "", userId = userId, profilePicture = "", cloudUuid = cloudUuid, lastUpdated = Date())
        // Like storeVideo, the generated id is copied onto the returned athlete, and sport is
        // always Running.
        athlete.apply { id = MyApplication.db.athleteDao().insert(athlete).toInt() }
    }
}
