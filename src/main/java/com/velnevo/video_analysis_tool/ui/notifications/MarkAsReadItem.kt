/*
 * Callback that only marks the notification as read in the view model, by its id.
 */
package com.velnevo.video_analysis_tool.ui.notifications

class MarkAsReadItem(
    private val viewModel: NotificationsViewModel,
    private val notification: Notification,
    ) : () -> Unit {
    override fun invoke() {
        viewModel.markAsRead(notification.id)
    }
}
