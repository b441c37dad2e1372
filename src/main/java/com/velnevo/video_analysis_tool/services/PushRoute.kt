package com.velnevo.video_analysis_tool.services

/**
 * The in-app destination a push notification should open.
 * [Conversation] carries a canonical UUID lowercase id;
 * [Notifications] is the fallback for malformed/missing ids.
 */
sealed class PushRoute {
    /** Open the notifications inbox feed (fallback). */
    object Notifications : PushRoute()

    /** Open the conversation detail for [conversationId] (canonical UUID lowercase). */
    data class Conversation(val conversationId: String) : PushRoute()
}
