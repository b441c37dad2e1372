package com.velnevo.video_analysis_tool

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.velnevo.video_analysis_tool.services.PendingDeepLinkIntent
import com.velnevo.video_analysis_tool.services.PendingSharedVideos
import com.velnevo.video_analysis_tool.ui.VisualEyesTheme

/**
 * The one activity: shows [VisualEyesApp] and hands the intents it is started with (shared videos,
 * callback links) to the pending holders that the app's nav graph reads.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored activity was already handed its intent before it was recreated.
        if (savedInstanceState == null) takeIntent(intent)
        setContent {
            val themeMode by MyApplication.themeModeFlow.collectAsState()
            VisualEyesTheme(darkTheme = if (themeMode == "System") isSystemInDarkTheme() else themeMode == "Dark") {
                VisualEyesApp()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        takeIntent(intent)
    }

    private fun takeIntent(intent: Intent?) {
        if (intent == null) return
        PendingSharedVideos.setFromIntent(intent)
        val data = intent.data
        if (intent.action == Intent.ACTION_VIEW && data != null) {
            // Only the action and the link go on: Navigation restarts the task for a link intent
            // that carries FLAG_ACTIVITY_NEW_TASK, as links from a browser or mail app do.
            PendingDeepLinkIntent.set(Intent(Intent.ACTION_VIEW, data))
            // The app opens the link behind its gate: NavHost, which handles the activity's own
            // intent by itself, must not find it there too (its links match on the action as well).
            intent.action = null
            intent.data = null
        }
    }
}
