package com.velnevo.video_analysis_tool.ui.messages

// ── Message model ─────────────────────────────────────────────────────────────

data class ChatMessage(
    val id         : String,
    val content    : MessageContent,
    val isFromMe   : Boolean,
    val timestamp  : String,
    val senderName      : String = "",
    val senderAvatarKey : String = "",
    val videoUuid       : String? = null,
    val isTeamChat      : Boolean = false
)
