/*
 * Checks that drawings made by a signed-in user end up in cloud storage rather than on disk. The
 * test signs up through the backend rule, sets the repository's current user, and draws on a video
 * that has a cloud id. It then waits for the cloud copy to appear and the local JSON file to go. A
 * second editor on the same video should load the shape back.
 */
package com.velnevo.video_analysis_tool.ui.editor

import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.SilenceMediaSource
import androidx.test.core.app.ApplicationProvider
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.database.Tag
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.supabase.VisualEyesUser
import com.velnevo.video_analysis_tool.testing.BackendRule
import com.velnevo.video_analysis_tool.utils.DrawingTool
import com.velnevo.video_analysis_tool.utils.DrawingView
import com.velnevo.video_analysis_tool.utils.VoiceOverRecordingResult
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class EditorAnnotationsBackendTest : EditorTestBase() {
    @get:Rule val backend = BackendRule()

    @Test
    fun drawingsOfASignedInUserGoThroughTheBackend() {
        // Signs up through the test backend and takes the id of the session's user, which keys the
        // cloud annotations.
        val userId = runBlocking {
            MyApplication.supabase.auth.signUpWith(Email) { email = "coach@example.com"; password = "secret1" }
            MyApplication.supabase.auth.currentUserOrNull()!!.id
        }
        // Sets the repository's user to the same id as the session, so the editor treats the
        // session as a signed-in coach.
        MyApplication.userRepository.currentUser =
            VisualEyesUser(userID = userId, email = "coach@example.com", displayName = "Coach", accountType = "coach", _updatedAt = 0L)
        // A cloud id is given because loadAnnotations looks drawings up by this id.
        val video = storeVideo(cloudUuid = "5b0c1d2e-0000-4000-8000-000000000001")
        val view = drawingView()
        val vm = open(video, view)
        vm.onToggleEditingMode()
        vm.drawWith(view, DrawingTool.ANGLE, 100f)
        vm.drawWith(view, DrawingTool.STRAIGHT_LINE, 200f)
        // Two tools are dragged, but the checks expect a single cloud entry and, later, a single
        // reloaded shape whose tool is "line".
        idleUntil {
            runBlocking { MyApplication.storageRepository.loadAnnotations(userId, video.cloudUuid!!) }?.size == 1
        }
        // Once the cloud holds them, the local copy goes.
        idleUntil { !File(app.filesDir, "annotations/${video.id}.json").exists() }

        // By now the local file is gone, so the shapes on this fresh view can only come from the
        // backend.
        val next = drawingView()
        open(video, next)
        idleUntil { next.shapes.size == 1 }
        assertEquals("line", next.shapes.single().tool)
    }
}
