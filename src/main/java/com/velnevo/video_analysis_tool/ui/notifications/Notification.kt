package com.velnevo.video_analysis_tool.ui.notifications

/**
 * Only type has no default, so every notification must set it. onClick takes part in equals and
 * hashCode, so different lambdas make copies unequal.
 */
data class Notification(
    val id: String = "",
    val profilePicture: String = "",   // storageKey for the profile pic
    val name: String = "",             // display sender name
    val videoTitle: String = "",       // video title (for video notifications)
    val message: String = "",
    val timestamp: String = "",
    val type: NotificationType,
    val isRead: Boolean = false,
    val requestId: String = "",
    val conversationId: String = "",
    val preview: String = "",          // message preview
    val teamName: String = "",         // team name (for team notifications)
    val teamId: String = "",           // team ID (for team notifications)
    val onClick: () -> Unit = {}
)
