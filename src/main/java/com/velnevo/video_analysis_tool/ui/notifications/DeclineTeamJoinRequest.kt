/*
 * Callback that declines a team join request: it calls the same view model method as the accept
 * action, but with false.
 */
package com.velnevo.video_analysis_tool.ui.notifications

class DeclineTeamJoinRequest(
    private val viewModel: NotificationsViewModel,
    private val notification: Notification,
    ) : () -> Unit {
        override fun invoke() {
            viewModel.respondToTeamJoinRequest(
                notification.id,
                notification.requestId,
                false
            )
        }
    }
