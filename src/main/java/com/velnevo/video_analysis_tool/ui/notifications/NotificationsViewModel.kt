/*
 * Drives the notifications screen. It fetches notifications from a repository, sorts them into
 * Today, Yesterday and Last 30 days sections by age, and publishes them as a UI state flow. It
 * also publishes an unread count and a map of team join-request statuses. Creating the view model
 * starts the first load. The refresh, mark-read and request-handling actions each launch new loads
 * in viewModelScope with showLoading false, so the current list stays on screen until fresh data
 * replaces it. Connection requests are answered through a postgrest RPC on the IO dispatcher, and
 * team join requests through TeamRepository.
 */
package com.velnevo.video_analysis_tool.ui.notifications

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.velnevo.video_analysis_tool.supabase.ChatConversation
import com.velnevo.video_analysis_tool.supabase.MessagingRepository
import com.velnevo.video_analysis_tool.supabase.NotificationData
import com.velnevo.video_analysis_tool.supabase.NotificationsRepository
import com.velnevo.video_analysis_tool.supabase.TeamRepository
import com.velnevo.video_analysis_tool.supabase.fetchJoinRequestStatuses

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class NotificationsViewModel : ViewModel() {

    private val repository = NotificationsRepository()
    private val teamConversationResolver = TeamConversationResolver(MessagingRepository())
    private val teamRepository = TeamRepository()

    private val _uiState = MutableStateFlow<NotificationsUiState>(NotificationsUiState.Loading)
    val uiState: StateFlow<NotificationsUiState> = _uiState

    private val _unreadCount = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unreadCount

    /**
     * Maps a join-request id to a status string. Entries are only ever added. Adding a key that is
     * already present replaces its status.
     */
    private val _handledJoinRequests = MutableStateFlow<Map<String, String>>(emptyMap())
    val handledJoinRequests: StateFlow<Map<String, String>> = _handledJoinRequests

    /**
     * Both loads are launched as separate coroutines, so they run concurrently. uiState stays
     * Loading until the notification fetch finishes.
     */
    init {
        loadNotifications()
        loadUnreadCount()
    }

    /**
     * Refresh notifications if not already loading
     */
    fun refresh() {
        // Loading is set only by the initial state and by loads with showLoading true. Once a load
        // has ended in Success or Error, refresh is allowed again.
        if (_uiState.value is NotificationsUiState.Loading) {
            return
        }
        loadNotifications(showLoading = false)
        loadUnreadCount()
    }

    /**
     * Load all notifications
     */
    fun loadNotifications(showLoading: Boolean = true) {
        viewModelScope.launch {
            if (showLoading) {
                _uiState.value = NotificationsUiState.Loading
            }
            try {
                val notifications = repository.fetchAll()
                val sections = groupNotificationsByDate(notifications)
                _uiState.value = NotificationsUiState.Success(sections)
                // Statuses are looked up after Success is published, so the list appears first. An
                // exception from this lookup is also caught below, and when showLoading is true it
                // replaces the just-published Success with Error.
                loadTeamJoinRequestStatuses(notifications)
            } catch (error: Exception) {
                // A silent reload that fails leaves an already shown Success list in place. An
                // error is shown only for a visible load, or when nothing successful is on screen.
                if (showLoading || _uiState.value !is NotificationsUiState.Success) {
                    _uiState.value = NotificationsUiState.Error(
                        error.message ?: "Failed to load notifications",
                    )
                }
            }
        }
    }

    /**
     * Load unread count
     */
    fun loadUnreadCount() {
        viewModelScope.launch {
            val count = repository.fetchUnreadCount()
            _unreadCount.value = count
        }
    }

    /**
     * Mark notification as read
     */
    fun markAsRead(notificationId: String) {
        viewModelScope.launch {
            // Reloads happen only when the repository reports success. Otherwise every state flow
            // keeps its current value.
            val success = repository.markAsRead(notificationId)
            if (success) {
                loadNotifications(showLoading = false)
                loadUnreadCount()
            }
        }
    }

    /**
     * Mark all notifications as read
     */
    fun markAllAsRead() {
        viewModelScope.launch {
            val success = repository.markAllAsRead()
            if (success) {
                loadNotifications(showLoading = false)
                loadUnreadCount()
            }
        }
    }

    /**
     * Accept connection request
     */
    fun acceptConnectionRequest(notificationId: String, requestId: String) {
        // The steps run in order: RPC, mark read, reload. If the RPC throws, the later steps are
        // skipped and the error is only printed.
        viewModelScope.launch {
            try {
                // Call the handle_connection_request function with ACCEPTED status
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    // The ACCEPTED action goes to the handle_connection_request RPC along with the
                    // request id.
                    com.velnevo.video_analysis_tool.MyApplication.supabase.postgrest.rpc(
                        function = "handle_connection_request",
                        parameters = buildJsonObject {
                            put("p_request_id", requestId)
                            put("p_action", "ACCEPTED")
                        },
                    )
                }
                // Mark notification as read after handling request
                repository.markAsRead(notificationId)
                // Reload notifications and unread count
                loadNotifications(showLoading = false)
                loadUnreadCount()
            } catch (e: Exception) {
                // Log the error
                println("Error accepting connection request: ${e.message}")
            }
        }
    }

    /**
     * Decline connection request
     */
    fun declineConnectionRequest(notificationId: String, requestId: String) {
        // Mirrors acceptConnectionRequest, but sends REJECTED as the action.
        viewModelScope.launch {
            try {
                // Call the handle_connection_request function with REJECTED status
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    com.velnevo.video_analysis_tool.MyApplication.supabase.postgrest.rpc(
                        function = "handle_connection_request",
                        parameters = buildJsonObject {
                            put("p_request_id", requestId)
                            put("p_action", "REJECTED")
                        },
                    )
                }
                // Mark notification as read after handling request
                repository.markAsRead(notificationId)
                // Reload notifications and unread count
                loadNotifications(showLoading = false)
                loadUnreadCount()
            } catch (e: Exception) {
                // Log the error
                println("Error declining connection request: ${e.message}")
            }
        }
    }

    fun respondToTeamJoinRequest(
        notificationId: String,
        requestId: String,
        approve: Boolean,
    ) {
        viewModelScope.launch {
            try {
                teamRepository.respondToJoinRequest(requestId, approve)
                // The status is recorded locally right after the server call returns, so the UI
                // can reflect the decision before the reload finishes.
                markJoinRequestHandled(requestId, if (approve) "APPROVED" else "DECLINED")
                repository.markAsRead(notificationId)
                loadNotifications(showLoading = false)
                loadUnreadCount()
            } catch (e: Exception) {
                println("Error responding to team join request: ${e.message}")
                // On failure, the request's real status is re-fetched from the server. This keeps
                // the map in line with whatever the server actually stored.
                mergeJoinRequestStatuses(listOf(requestId))
            }
        }
    }

    private fun markJoinRequestHandled(requestId: String, status: String) {
        // The key is lowercased. For example, responding to "AB12" with approve true adds "ab12"
        // mapped to "APPROVED".
        _handledJoinRequests.value =
            _handledJoinRequests.value + (requestId.lowercase() to status)
    }

    private suspend fun loadTeamJoinRequestStatuses(
        notifications: List<NotificationData>,
    ) {
        // Only notifications whose type is exactly "TEAM_JOIN_REQUEST" are included, because this
        // match is case-sensitive, unlike mapToNotification. Empty ids are dropped and duplicates
        // removed, so each id is queried once.
        val requestIds = notifications
            .filter { it.type == "TEAM_JOIN_REQUEST" }
            .mapNotNull { it.metadata.requestId.takeIf { value -> value.isNotEmpty() } }
            .distinct()
        mergeJoinRequestStatuses(requestIds)
    }

    private suspend fun mergeJoinRequestStatuses(requestIds: List<String>) {
        // Skips the network call when there are no ids.
        if (requestIds.isEmpty()) return
        val statuses = teamRepository.fetchJoinRequestStatuses(requestIds)
        // Skips emitting a new map when nothing came back.
        if (statuses.isEmpty()) return
        // Fetched statuses override existing entries with the same key.
        _handledJoinRequests.value = _handledJoinRequests.value + statuses
    }

    /**
     * Group notifications by date into sections
     */
    private fun groupNotificationsByDate(
        notifications: List<NotificationData>,
    ): List<NotificationSection> {
        if (notifications.isEmpty()) {
            return emptyList()
        }

        // A single "now" is captured, so every notification in this pass is measured against the
        // same instant.
        val now = java.time.Instant.now()
        val today = mutableListOf<Notification>()
        val yesterday = mutableListOf<Notification>()
        val last30Days = mutableListOf<Notification>()

        notifications.forEach { notificationData ->
            val notification = mapToNotification(notificationData)
            try {
                val notificationTime = java.time.Instant.parse(notificationData.timestamp)
                val duration = java.time.Duration.between(notificationTime, now)
                val hours = duration.toHours()
                val days = duration.toDays()

                // Example: a timestamp 30 hours old gives hours 30 and goes to Yesterday. One 40
                // days old matches no branch and is left out of every section. A timestamp in the
                // future gives a negative duration and lands in Today.
                when {
                    hours < 24 -> today.add(notification)
                    hours < 48 -> yesterday.add(notification)
                    days < 30 -> last30Days.add(notification)
                }
            } catch (e: Exception) {
                // If parsing fails, default to today
                today.add(notification)
            }
        }

        // Sections always come out in the order Today, Yesterday, Last 30 days, and empty ones are
        // omitted. Within each section, notifications keep the order the repository returned.
        val sections = mutableListOf<NotificationSection>()
        if (today.isNotEmpty()) {
            sections.add(NotificationSection("Today", today))
        }
        if (yesterday.isNotEmpty()) {
            sections.add(NotificationSection("Yesterday", yesterday))
        }
        if (last30Days.isNotEmpty()) {
            sections.add(NotificationSection("Last 30 days", last30Days))
        }

        return sections
    }

    /**
     * Map NotificationData to Notification
     */
    private fun mapToNotification(data: NotificationData): Notification {
        // Matching is done on the uppercased type. VIDEO_SHARED and SHARED_VIDEO both map to
        // SHARED_VIDEO, STORAGE_WARNING and STORAGE_LIMIT both map to STORAGE_LIMIT, and
        // CONNECTION_ACCEPTED maps to CONNECTED.
        val type = when (data.type.uppercase()) {
            "TEAM_JOIN_REQUEST" -> NotificationType.TEAM_JOIN_REQUEST
            "SHARED_VIDEO" -> NotificationType.SHARED_VIDEO
            "CONNECTION_ACCEPTED" -> NotificationType.CONNECTED
            "MESSAGE_RECEIVED" -> NotificationType.MESSAGE_RECEIVED
            "STORAGE_WARNING" -> NotificationType.STORAGE_LIMIT
            "TEAM_JOIN_DECLINED" -> NotificationType.TEAM_JOIN_DECLINED
            "TEAM_JOIN_APPROVED" -> NotificationType.TEAM_JOIN_APPROVED
            "VIDEO_SHARED" -> NotificationType.SHARED_VIDEO
            "CONNECTION_REQUEST" -> NotificationType.CONNECTION_REQUEST
            "TEAM_MEMBER_ADDED" -> NotificationType.TEAM_MEMBER_ADDED
            "STORAGE_LIMIT" -> NotificationType.STORAGE_LIMIT
            else -> {
                println("Unknown notification type: ${data.type}")
                // Any unrecognised type is printed and then shown as a shared-video notification.
                NotificationType.SHARED_VIDEO // fallback
            }
        }

        // timestamp holds a relative label computed at mapping time. It stays fixed until the next
        // reload rebuilds the list.
        return Notification(
            id = data.id,
            profilePicture = data.metadata.senderPicture,
            name = data.metadata.senderName,
            message = data.metadata.message,
            timestamp = formatTimeAgo(data.timestamp),
            type = type,
            isRead = data.read,
            requestId = data.metadata.requestId,
            conversationId = data.metadata.conversationId,
            preview = data.metadata.preview,
            teamName = data.metadata.teamName,
            teamId = data.metadata.teamId,
        )
    }

    suspend fun resolveTeamConversation(notification: Notification): ChatConversation? {
        // Only the notification's teamId is passed on. The result may be null.
        return teamConversationResolver.resolve(notification.teamId)
    }

    /**
     * Format timestamp to relative time (e.g., "2h ago", "1d ago")
     */
    private fun formatTimeAgo(timestamp: String): String {
        return try {
            val instant = java.time.Instant.parse(timestamp)
            val now = java.time.Instant.now()
            val duration = java.time.Duration.between(instant, now)

            val minutes = duration.toMinutes()
            val hours = duration.toHours()
            val days = duration.toDays()

            // Example: 90 minutes gives minutes 90 and hours 1, so the label is "1h ago". 25 hours
            // gives "1d ago". A timestamp that cannot be parsed produces an empty string.
            when {
                minutes < 60 -> "${minutes}m ago"
                hours < 24 -> "${hours}h ago"
                else -> "${days}d ago"
            }
        } catch (e: Exception) {
            ""
        }
    }
}
