/*
 * Callback that passes the notification's id and requestId to the view model to accept a
 * connection request.
 */
package com.velnevo.video_analysis_tool.ui.notifications

/** Handles connection invitation */
class AcceptConnectionRequest(
    private val viewModel: NotificationsViewModel,
    private val notification: Notification,
    ) : () -> Unit {
    override fun invoke() {
        viewModel.acceptConnectionRequest(notification.id, notification.requestId)
    }
}
