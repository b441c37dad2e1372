/*
 * Delivers taps through OneSignal's click handling and reads the route left in PendingPushRoute. A
 * chat payload with a conversation id becomes a Conversation route with the id lower-cased, and a
 * payload without one becomes the Notifications route.
 */
package com.velnevo.video_analysis_tool.services

import com.onesignal.OneSignal
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A tapped notification, as the app's push listener (set up at start) receives it. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationClickTest {

    @Test
    fun aChatNotificationOpensItsConversationAndAnyOtherTheNotifications() {
        // Clears any route left by an earlier test so the assertions see only this tap's result.
        PendingPushRoute.consume()
        OneSignal.Notifications.deliverClick(
            "n-1",
            JSONObject("""{"ve_campaign":"chat","metadata":{"conversation_id":"550E8400-E29B-41D4-A716-446655440000"}}"""),
        )
        assertEquals(PushRoute.Conversation("550e8400-e29b-41d4-a716-446655440000"), PendingPushRoute.route.value)

        OneSignal.Notifications.deliverClick("n-2", JSONObject("""{"type":"team_join_request"}"""))
        assertEquals(PushRoute.Notifications, PendingPushRoute.route.value)
    }
}
