package com.velnevo.video_analysis_tool.ui.messages

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.velnevo.video_analysis_tool.testing.BackendRule
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.VisualEyesTheme
import com.velnevo.video_analysis_tool.ui.messages.SocialTesting.Other
import com.velnevo.video_analysis_tool.ui.messages.SocialTesting.navController
import com.velnevo.video_analysis_tool.ui.messages.SocialTesting.signInApp
import com.velnevo.video_analysis_tool.ui.notifications.NotificationsScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The inbox and notification screens render what the backend holds and open the chat. */
@RunWith(RobolectricTestRunner::class)
class SocialScreensTest {
    @get:Rule(order = 0)
    val registerActivity = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1) val backend = BackendRule()
    @get:Rule(order = 2) val compose = createComposeRule()

    @Test fun inboxAndNotificationsOpenTheChat() {
        val me = signInApp("coach@example.com", "Coach Carter")
        val jordan = Other("jordan@example.com", "Jordan Reyes")
        val conversationId = jordan.directConversationWith(me)
        jordan.send(conversationId, "Can you check my plant?")
        val nav = navController()
        val screen = androidx.compose.runtime.mutableStateOf("messages")
        compose.setContent {
            VisualEyesTheme(darkTheme = true) {
                if (screen.value == "messages") MessagesScreen(nav) else NotificationsScreen(nav)
            }
        }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Jordan Reyes").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Can you check my plant?").assertExists()
        compose.onNodeWithText("Jordan Reyes").performClick()
        assertEquals(Screen.Chat.route, nav.currentDestination?.route)
        assertEquals(conversationId, nav.currentBackStackEntry?.arguments?.getString("conversationId"))

        screen.value = "notifications"
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Jordan Reyes: Can you check my plant?").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Today").assertExists()
    }
}
