package com.velnevo.video_analysis_tool.ui.notifications

/**
 * The TEAM_ values go with Notification's teamId and teamName fields, which are meant for team
 * notifications.
 */
enum class NotificationType {
    SHARED_VIDEO,
    CONNECTION_REQUEST,
    STORAGE_LIMIT,
    CONNECTED,
    MESSAGE_RECEIVED,
    TEAM_JOIN_REQUEST,        // Someone wants to join your team
    TEAM_JOIN_APPROVED,       // Your request was approved
    TEAM_JOIN_DECLINED,       // Your request was declined
    TEAM_MEMBER_ADDED         // You were added to a team
}
