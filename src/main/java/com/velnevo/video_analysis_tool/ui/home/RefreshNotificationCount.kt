/*
 * Suspending alias that reloads the unread notification count through loadNotificationUnreadCount.
 */
package com.velnevo.video_analysis_tool.ui.home

internal suspend fun HomeViewModel.refreshNotificationCount() { loadNotificationUnreadCount() }
