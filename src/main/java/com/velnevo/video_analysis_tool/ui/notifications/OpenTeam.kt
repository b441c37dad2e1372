/*
 * Callback that marks the notification read, then opens the team screen for its teamId.
 */
package com.velnevo.video_analysis_tool.ui.notifications

import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.ui.Screen

class OpenTeam(
    private val viewModel: NotificationsViewModel,
    private val notification: Notification,
    private val navController: NavController
    ) : () -> Unit {
        override fun invoke() {
            viewModel.markAsRead(notification.id)

            // An empty teamId skips navigation, leaving the user on the current screen with only
            // the read mark applied.
            if (notification.teamId.isNotEmpty()) {
                navController.navigate(
                    Screen.Team.createRoute(notification.teamId)
                )
            }
        }
    }
