package com.velnevo.video_analysis_tool.supabase

/** What a chat message sends; analyticsKind names it in analytics events. */
sealed class OutgoingMessageContent(val analyticsKind: String) {
    data class Text(val body: String) : OutgoingMessageContent("text")
    data class Video(val videoUuid: String, val caption: String?) : OutgoingMessageContent("video")
    data class TeamInvite(val teamId: String) : OutgoingMessageContent("team_invite")
}
