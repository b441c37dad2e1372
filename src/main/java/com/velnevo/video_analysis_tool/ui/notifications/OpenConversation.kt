/*
 * Callback for a message notification that first marks it read, then navigates based on its
 * conversationId.
 */
package com.velnevo.video_analysis_tool.ui.notifications

import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.ui.Screen

/** Jump to the chat, or to the message list when there is no conversation */
class OpenConversation(
            private val viewModel: NotificationsViewModel,
            private val notification: Notification,
            private val navController: NavController,
            ) : () -> Unit {
            override fun invoke() {
                // Marking read comes before the branch, so it happens whichever route is chosen.
                viewModel.markAsRead(notification.id)
                // An empty conversationId selects the general Messages route rather than a Chat
                // route built from the id.
                if (notification.conversationId.isNotEmpty()) {
                    navController.navigate(Screen.Chat.createRoute(notification.conversationId))
                } else {
                   navController.navigate(Screen.Messages.route)
                }
            }
        }
