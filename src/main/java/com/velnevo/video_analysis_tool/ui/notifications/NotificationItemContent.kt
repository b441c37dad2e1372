/*
 * Picks one notification from the list by index and hands it to the card composable for its type.
 * Each card gets click callbacks built from the view model, and where needed the navigation
 * controller or coroutine scope. Each callback is remembered with the objects it captures as keys,
 * so recomposition reuses it until a key changes. Team join request cards also read the shared map
 * of handled decisions to show an outcome already recorded.
 */
package com.velnevo.video_analysis_tool.ui.notifications

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope

/**
 * Renders a notification row into the appropriate card composable.
 */
internal class NotificationItemContent(
    private val items: List<Notification>,
    private val viewModel: NotificationsViewModel,
    private val navController: NavController,
    private val coroutineScope: CoroutineScope,
    private val handledJoinRequests: State<Map<String, String>>,
) {
    /**
     * Being a composable operator, an instance is called like a function from inside a lazy list
     * item, for example content(this, index).
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the list's bounds, or the lookup throws.
        val notification = items[index]
        when (notification.type) {
            NotificationType.SHARED_VIDEO -> SharedVideoNotification(notification)
            NotificationType.CONNECTION_REQUEST -> {
                ConnectionRequestNotification(
                    notification = notification,
                    onAccept = remember(viewModel, notification) {
                        AcceptConnectionRequest(viewModel, notification)
                    },
                    onDecline = remember(viewModel, notification) {
                        DeclineConnectionRequest(viewModel, notification)
                    },
                )
            }
            NotificationType.STORAGE_LIMIT -> StorageLimitNotification(notification)
            NotificationType.CONNECTED -> {
                ConnectedNotification(
                    notification = notification,
                    onMarkRead = remember(viewModel, notification) {
                        MarkAsReadItem(viewModel, notification)
                    },
                )
            }
            NotificationType.MESSAGE_RECEIVED -> {
                MessageReceivedNotification(
                    notification = notification,
                    onOpenMessages = remember(viewModel, notification, navController) {
                        OpenConversation(viewModel, notification, navController)
                    },
                )
            }
            NotificationType.TEAM_JOIN_REQUEST -> {
                // The decision lookup uses the lowercased id, so map keys must be lowercase to
                // match; an id of "Ab1" is looked up as "ab1".
                val normalizedRequestId = notification.requestId.lowercase()
                TeamJoinRequestNotification(
                    notification = notification,
                    decision = handledJoinRequests.value[normalizedRequestId],
                    onApprove = remember(viewModel, notification) {
                        AcceptTeamJoinRequest(viewModel, notification)
                    },
                    onDecline = remember(viewModel, notification) {
                        DeclineTeamJoinRequest(viewModel, notification)
                    },
                    onOpenMembers = remember(viewModel, notification, navController) {
                        OpenPendingRequests(viewModel, notification, navController)
                    },
                )
            }
            NotificationType.TEAM_JOIN_APPROVED -> {
                TeamJoinApprovedNotification(
                    notification = notification,
                    onOpenGroupChat = remember(viewModel, notification, coroutineScope, navController) {
                        OpenTeamConversationAction(viewModel, notification, coroutineScope, navController)
                    },
                )
            }
            NotificationType.TEAM_MEMBER_ADDED -> {
                TeamActivityNotification(
                    notification = notification,
                    onClick = remember(viewModel, notification, navController) {
                        OpenTeam(viewModel, notification, navController)
                    },
                )
            }
            // Declined joins share the team activity card with member-added ones, but the click
            // only marks the notification read and does not navigate.
            NotificationType.TEAM_JOIN_DECLINED -> {
                TeamActivityNotification(
                    notification = notification,
                    onClick = remember(viewModel, notification) {
                        MarkAsReadOnly(viewModel, notification)
                    },
                )
            }
        }
    }
}
