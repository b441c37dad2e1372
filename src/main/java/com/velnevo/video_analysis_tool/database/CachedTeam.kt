package com.velnevo.video_analysis_tool.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Locally cached team, including the current user's role, the member and
 * pending request counts and the team's conversation id.
 */
@Entity(tableName = "cached_teams")
data class CachedTeam(
    @PrimaryKey val id: String,
    val name: String,
    val sport: String? = null,
    val organization: String? = null,
    val imageUrl: String? = null,
    val joinCode: String,
    val ownerId: String,
    val isOwner: Boolean = false,
    val myRole: String = "MEMBER",
    val memberCount: Int = 1,
    val pendingRequestCount: Int = 0,
    val conversationId: String? = null,
    val createdAt: Date
)
