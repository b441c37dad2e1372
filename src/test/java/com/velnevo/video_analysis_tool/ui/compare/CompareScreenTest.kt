package com.velnevo.video_analysis_tool.ui.compare

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import java.io.File
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CompareScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule(order = 0)
    val registerActivity = object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private fun stored(title: String): Int {
        val path = "video/$title.mp4"
        File(MyApplication.getRootDir(app), path).apply { parentFile?.mkdirs() }.writeBytes(ByteArray(16))
        val now = Date()
        return runBlocking {
            MyApplication.db.videoDao().insert(
                Video(title = title, videoPath = path, thumbnailPath = "", created = now, resolution = "1920x1080",
                    frameRate = 30, athleteId = -1, updatedAt = now, lastViewed = now, fileSize = 16)
            )
        }.toInt()
    }

    @Test
    fun thePairOpensSideBySideAndTheLinkAttachesThem() {
        val a = stored("a")
        val b = stored("b")
        val viewModel = CompareViewModel()
        compose.setContent { CompareScreen(rememberNavController(), a, b, viewModel) }
        compose.waitUntil(5_000) {
            compose.onAllNodesWithContentDescription("Attach videos").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Attach videos").performClick()
        compose.waitForIdle()
        assertTrue(viewModel.uiState.value.isAttached)
    }
}
