/*
 * Callback that accepts a team join request by passing the notification's id, requestId and true
 * to the view model's shared respond method.
 */
package com.velnevo.video_analysis_tool.ui.notifications

class AcceptTeamJoinRequest(
    private val viewModel: NotificationsViewModel,
    private val notification: Notification,
    ) : () -> Unit {
        override fun invoke() {
            viewModel.respondToTeamJoinRequest(
                notification.id,
                notification.requestId,
                true
            )
        }
    }
