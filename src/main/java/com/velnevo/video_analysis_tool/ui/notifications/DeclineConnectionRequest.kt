/*
 * Callback that asks the view model to decline a connection request, identified by the
 * notification's id and requestId.
 */
package com.velnevo.video_analysis_tool.ui.notifications

class DeclineConnectionRequest(
    private val viewModel: NotificationsViewModel,
    private val notification: Notification,
    ) : () -> Unit {
    override fun invoke() {
        viewModel.declineConnectionRequest(
                        notification.id,
                        notification.requestId
                    )
    }
}
