/*
 * Groups notifications under one title, keeping the list in the given order.
 */
package com.velnevo.video_analysis_tool.ui.notifications

data class NotificationSection(
    val title: String,
    val notifications: List<Notification>
)
