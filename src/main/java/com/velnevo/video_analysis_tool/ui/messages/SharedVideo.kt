package com.velnevo.video_analysis_tool.ui.messages

/**
 * Duration and dateShared hold preformatted display text, not numbers; thumbnailUrl may be null.
 */
data class SharedVideo(
    val id: String,
    val title: String,
    val duration: String,       // formatted duration
    val sharedBy: String,       // display name of sharer
    val sharedByMe: Boolean,    // true if current user shared it
    val dateShared: String,     // formatted date string
    val isNew: Boolean = false,
    val thumbnailUrl: String? = null
)
