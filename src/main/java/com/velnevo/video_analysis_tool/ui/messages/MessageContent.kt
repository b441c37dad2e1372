/*
 * Closed set of message body variants, so a when expression over them can list every case without
 * an else branch.
 */
package com.velnevo.video_analysis_tool.ui.messages

sealed class MessageContent {
    /**
     * The thumbnail may be omitted here and is then null, whereas Video requires one.
     */
    data class Invite(
        val token: String,
        val teamId: String,
        val teamName: String,
        val thumbnailUrl: String? = null
    ) : MessageContent()
    data class Video(
        val thumbnailUrl: String,
        val videoUrl: String,
        val title: String = ""
    ) : MessageContent()
    data class Text(val text: String) : MessageContent()
}
