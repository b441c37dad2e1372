/*
 * Shows the user's notifications from a view model that exposes a UI state, an unread count and
 * the set of handled join requests. The header row goes back, asks the view model to refresh and,
 * only while something is unread, offers mark-all-read. The body switches on the state: a spinner
 * while loading, the error message, an empty-list message, or a lazy list with a title row per
 * section followed by that section's notifications. Each notification row is drawn by
 * NotificationItemContent. The per-type composables below all delegate to NotificationCard, which
 * varies only the wording, whether the whole card is tappable and which action buttons appear.
 */
package com.velnevo.video_analysis_tool.ui.notifications

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.ui.components.CachedProfileAvatar

/** Notifications grouped Today / Yesterday / Last 30 days, with refresh and mark-all-read. */
@Composable
fun NotificationsScreen(navController: NavController, viewModel: NotificationsViewModel = viewModel()) {
    // Reading through `by` means every new state emitted by the view model recomposes the screen.
    val state by viewModel.uiState.collectAsState()
    val unread by viewModel.unreadCount.collectAsState()
    // Collected without `by`, so the State holder itself is handed to the item content below;
    // whoever reads it later sees the current value, not a copy taken here.
    val handled = viewModel.handledJoinRequests.collectAsState()
    // The scope belongs to this composition, so coroutines that the item content launches in it
    // are cancelled when the screen leaves the composition.
    val scope = rememberCoroutineScope()

    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = MaterialTheme.colorScheme.onSurface)
                }
                Text("Notifications", fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = { viewModel.refresh() }) { Icon(Icons.Default.Refresh, "Refresh") }
                // The button exists only while the unread count is above zero; once it drops to 0
                // the button disappears from the row.
                if (unread > 0) TextButton(onClick = { viewModel.markAllAsRead() }) { Text("Mark all read") }
            }
            // Copying the delegated value into `s` lets the branches smart-cast it; a delegated
            // local property cannot be smart-cast, so `s.message` and `s.sections` would not
            // compile on `state` directly.
            when (val s = state) {
                is NotificationsUiState.Loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
                is NotificationsUiState.Error -> Box(Modifier.fillMaxSize(), Alignment.Center) { Text(s.message) }
                is NotificationsUiState.Success -> if (s.sections.isEmpty()) {
                    // A Success state with no sections shows this message rather than an empty
                    // list.
                    Box(Modifier.fillMaxSize(), Alignment.Center) { Text("No notifications yet") }
                } else {
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Each section adds one title item plus one item per notification. Every
                        // key must be unique across the whole list, so two sections with the same
                        // title, or the same notification id in two sections, make LazyColumn
                        // throw.
                        s.sections.forEach { section ->
                            item(key = "header-${section.title}") {
                                Text(section.title, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(16.dp, 12.dp))
                            }
                            // The row content is built once per section, outside the item lambdas,
                            // and then called for each position in that section.
                            val content = NotificationItemContent(section.notifications, viewModel, navController, scope, handled)
                            // Items are indexed within the section, so index 0 is the section's
                            // first notification; the key is read from that notification's id.
                            items(section.notifications.size, key = { section.notifications[it].id }) { content(this, it) }
                        }
                    }
                }
            }
        }
    }
}

/** One notification card: avatar, text, time and the given actions. */
@Composable
private fun NotificationCard(
    notification: Notification,
    text: String,
    onClick: (() -> Unit)? = null,
    actions: @Composable () -> Unit = {},
) {
    // Clickable is applied before padding so the padding area is tappable too; with no onClick the
    // row gets no click handling and no ripple.
    Row(
        Modifier.fillMaxWidth()
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CachedProfileAvatar(imagePath = notification.profilePicture, username = notification.name, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Unread notifications are drawn semi-bold and read ones normal, so marking one as
            // read changes its weight on the next state.
            Text(text, fontWeight = if (notification.isRead) FontWeight.Normal else FontWeight.SemiBold)
            Text(notification.timestamp, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
            // The actions go in their own row 8dp apart; with the default empty lambda this row is
            // empty.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { actions() }
        }
    }
}

/**
 * Passes no onClick, so this card cannot be tapped.
 */
@Composable
internal fun SharedVideoNotification(notification: Notification) =
    NotificationCard(notification, "${notification.name} shared a video with you")

/**
 * The trailing lambda becomes the card's actions; the card itself is not tappable, only the two
 * buttons respond.
 */
@Composable
internal fun ConnectionRequestNotification(notification: Notification, onAccept: () -> Unit, onDecline: () -> Unit) =
    NotificationCard(notification, "${notification.name} wants to connect with you") {
        TextButton(onClick = onAccept) { Text("Accept") }
        TextButton(onClick = onDecline) { Text("Decline") }
    }

/**
 * An empty message falls back to the fixed storage warning; a non-empty one is shown as it is.
 */
@Composable
internal fun StorageLimitNotification(notification: Notification) =
    NotificationCard(notification, notification.message.ifEmpty { "You are running out of storage" })

/**
 * Tapping anywhere on the card calls onMarkRead; there are no action buttons.
 */
@Composable
internal fun ConnectedNotification(notification: Notification, onMarkRead: () -> Unit) =
    NotificationCard(notification, "You are now connected with ${notification.name}", onClick = onMarkRead)

/**
 * Shows the name followed by the preview, or by the message when the preview is empty; with
 * preview "" and message "See you at 5" the text reads "<name>: See you at 5".
 */
@Composable
internal fun MessageReceivedNotification(notification: Notification, onOpenMessages: () -> Unit) =
    NotificationCard(notification, "${notification.name}: ${notification.preview.ifEmpty { notification.message }}", onClick = onOpenMessages)

/** [decision] is the request's resolved status, or null while it is still pending. */
@Composable
internal fun TeamJoinRequestNotification(
    notification: Notification,
    decision: String?,
    onApprove: () -> Unit,
    onDecline: () -> Unit,
    onOpenMembers: () -> Unit,
) = NotificationCard(notification, "${notification.name} asked to join ${notification.teamName}", onClick = onOpenMembers) {
    // While null, the approve and decline buttons are shown; once a decision exists they are
    // replaced by a status label. The card tap opens the members screen in both cases.
    if (decision == null) {
        TextButton(onClick = onApprove) { Text("Approve") }
        TextButton(onClick = onDecline) { Text("Decline") }
    } else {
        // Only "APPROVED" in any letter case reads as Approved; every other non-null value, such
        // as "REJECTED" or "", is labelled Declined.
        Text(if (decision.equals("APPROVED", ignoreCase = true)) "Approved" else "Declined", fontSize = 13.sp)
    }
}

/**
 * Tapping the card calls onOpenGroupChat; there are no action buttons.
 */
@Composable
internal fun TeamJoinApprovedNotification(notification: Notification, onOpenGroupChat: () -> Unit) =
    NotificationCard(notification, "You joined ${notification.teamName}", onClick = onOpenGroupChat)

@Composable
internal fun TeamActivityNotification(notification: Notification, onClick: () -> Unit) {
    // The text is recomputed only when a notification that is not equal to the previous one
    // arrives. Only TEAM_JOIN_DECLINED gets the declined wording; every other type passed here
    // reads as "added to".
    val text = remember(notification) {
        if (notification.type == NotificationType.TEAM_JOIN_DECLINED) "Your request to join ${notification.teamName} was declined"
        else "You were added to ${notification.teamName}"
    }
    NotificationCard(notification, text, onClick = onClick)
}
