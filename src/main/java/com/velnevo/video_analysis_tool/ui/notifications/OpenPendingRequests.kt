/*
 * Callback that marks the notification read and, when it carries a teamId, opens that team's
 * pending requests screen.
 */
package com.velnevo.video_analysis_tool.ui.notifications

import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.ui.Screen

class OpenPendingRequests(
    private val viewModel: NotificationsViewModel,
    private val notification: Notification,
    private val navController: NavController
    ) : () -> Unit {
            override fun invoke() {
                viewModel.markAsRead(notification.id)
                // With an empty teamId no navigation happens, but the notification has still been
                // marked read.
                if (notification.teamId.isNotEmpty()) {
                    navController.navigate(
                        Screen.PendingRequests.createRoute(notification.teamId)
                    )
                }
            }
        }
