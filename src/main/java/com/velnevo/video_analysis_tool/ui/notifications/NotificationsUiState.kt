/*
 * Notifications screen state: loading, an error with its message, or loaded sections.
 */
package com.velnevo.video_analysis_tool.ui.notifications

sealed class NotificationsUiState {
    object Loading : NotificationsUiState()
    data class Error(val message: String) : NotificationsUiState()
    data class Success(val sections: List<NotificationSection>) : NotificationsUiState()
}
