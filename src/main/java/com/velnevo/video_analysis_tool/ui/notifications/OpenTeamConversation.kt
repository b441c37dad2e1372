/*
 * Suspending helper that asks the view model for the team conversation behind a notification and
 * navigates to its chat.
 */
package com.velnevo.video_analysis_tool.ui.notifications

import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.ui.Screen

internal suspend fun openTeamConversation(
    viewModel: NotificationsViewModel,
    notification: Notification,
    navController: NavController
) {
    val conversation = viewModel.resolveTeamConversation(notification)

    // A null result sends the user to the Messages list instead.
    if (conversation != null) {
        navController.navigate(
            Screen.Chat.createRoute(conversation.id)
        )
    } else {
        // Safe fallback
        navController.navigate(Screen.Messages.route)
    }
}
