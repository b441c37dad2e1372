package com.velnevo.video_analysis_tool.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/** A chat message kept locally so a conversation opens before the network answers. */
@Entity
data class CachedChatMessage(
    @PrimaryKey val id: String,
    val conversationId: String,
    val senderId: String,
    val kind: String,
    val body: String?,
    val videoUuid: String?,
    val videoTitle: String?,
    val videoThumbnailUrl: String?,
    val inviteToken: String?,
    val inviteTeamId: String?,
    val inviteTeamName: String?,
    val inviteThumbnailUrl: String?,
    val createdAt: Date,
    val editedAt: Date?,
    val deleted: Boolean,
)
