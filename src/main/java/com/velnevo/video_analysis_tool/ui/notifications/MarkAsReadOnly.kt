/*
 * Callback that marks the given notification as read, with no navigation or other action, just
 * like MarkAsReadItem.
 */
package com.velnevo.video_analysis_tool.ui.notifications

class MarkAsReadOnly(
    private val viewModel: NotificationsViewModel,
    private val notification: Notification,
) : () -> Unit {
    override fun invoke() {
        viewModel.markAsRead(notification.id)
    }
}
