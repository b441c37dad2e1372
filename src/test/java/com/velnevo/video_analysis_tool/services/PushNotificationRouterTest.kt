/*
 * Calls PushNotificationRouter.route on parsed JSON to pin down how a conversation id is picked.
 * The id inside metadata wins over the top-level one, surrounding spaces are trimmed and the id is
 * lower-cased. A null payload, a value that is not a UUID and a blank id each fall back to
 * Notifications.
 */
package com.velnevo.video_analysis_tool.services

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushNotificationRouterTest {
    /**
     * A null string gives null to route instead of being parsed.
     */
    private fun route(json: String?) = PushNotificationRouter.route(json?.let(::JSONObject))

    @Test
    fun metadataIdWinsAndIsLowercased() {
        assertEquals(
            PushRoute.Conversation("550e8400-e29b-41d4-a716-446655440000"),
            route("""{"metadata":{"conversation_id":" 550E8400-E29B-41D4-A716-446655440000 "},"conversation_id":"x"}"""),
        )
    }

    @Test
    fun topLevelIdIsTheFallback() {
        // metadata.conversation_id is a number, not a string, so the top-level id is used.
        assertEquals(
            PushRoute.Conversation("550e8400-e29b-41d4-a716-446655440000"),
            route("""{"metadata":{"conversation_id":7},"conversation_id":"550e8400-e29b-41d4-a716-446655440000"}"""),
        )
    }

    @Test
    fun missingOrMalformedIdsOpenNotifications() {
        assertEquals(PushRoute.Notifications, route(null))
        assertEquals(PushRoute.Notifications, route("""{"conversation_id":"not-a-uuid"}"""))
        assertEquals(PushRoute.Notifications, route("""{"metadata":{"conversation_id":"  "}}"""))
    }
}
