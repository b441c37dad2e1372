/*
 * Display data for one conversation-list row: its name, last-message preview, unread count,
 * presence and avatar key.
 */
package com.velnevo.video_analysis_tool.ui.messages

data class ConversationItem(
    val id: String,
    val name: String,
    val lastMessagePreview: String,
    val lastMessageSender: String? = null,
    val lastMessageFromMe: Boolean = false,
    val unreadCount: Int = 0,
    val avatarStorageKey: String = "",
    val isOnline: Boolean = false,
    val type: ConversationType,
)
