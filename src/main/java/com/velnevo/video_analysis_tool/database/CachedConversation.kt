package com.velnevo.video_analysis_tool.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Locally cached chat conversation.
 */
@Entity(tableName = "cached_conversations")
data class CachedConversation(
    @PrimaryKey
    val id: String,
    val type: String,
    val teamId: String? = null,
    val title: String,
    val avatarUrl: String? = null,
    val otherUserId: String? = null,
    val createdAt: Date,
    val updatedAt: Date,
    val lastMessageAt: Date? = null,
    val lastMessagePreview: String? = null,
    val lastMessageSenderId: String? = null,
    val lastReadAt: Date? = null,
    val muted: Boolean = false,
    val unreadCount: Int = 0,
    val participantCount: Int = 0
)
