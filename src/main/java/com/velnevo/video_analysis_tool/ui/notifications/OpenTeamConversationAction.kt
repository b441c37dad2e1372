/*
 * Callback that marks the notification read, then launches openTeamConversation in the given scope
 * to resolve and open the team chat.
 */
package com.velnevo.video_analysis_tool.ui.notifications

import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OpenTeamConversationAction(
                private val viewModel: NotificationsViewModel,
                private val notification: Notification,
                private val scope: CoroutineScope,
                private val navController: NavController,
                ) : () -> Unit {
                override fun invoke() {
                    viewModel.markAsRead(notification.id)

                    // openTeamConversation suspends, so it runs in a launched coroutine, and
                    // invoke returns before the lookup or navigation happens.
                    scope.launch {
                        openTeamConversation(
                            viewModel = viewModel,
                            notification = notification,
                            navController = navController
                        )
                    }
                }
            }
