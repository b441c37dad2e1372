/*
 * Models a team together with the signed-in user's role in it, and converts between a loosely
 * typed server map, a cached database row and this value type. fromMap tolerates missing or
 * mistyped keys by substituting defaults. toCached and fromCached copy the fields one to one,
 * storing the role as its wire string. The role-derived flags are recomputed from myRole on each
 * access.
 */
package com.velnevo.video_analysis_tool.supabase

import com.velnevo.video_analysis_tool.database.CachedTeam
import java.util.Date

/**
 * A team the signed-in user belongs to, with role and member metadata.
 */
data class Team(
    val id: String,
    val name: String,
    val sport: String? = null,
    val organization: String? = null,
    val imageUrl: String? = null,
    val joinCode: String,
    val ownerId: String,
    val isOwner: Boolean = false,
    val myRole: TeamRole = TeamRole.MEMBER,
    val memberCount: Int = 1,
    val pendingRequestCount: Int = 0,
    val conversationId: String? = null,
    val createdAt: Date,
) {
    /** Whether the signed-in user can manage the team (admin role). */
    val canManage: Boolean
        get() = myRole == TeamRole.ADMIN

    /** Whether the signed-in user can send messages (manager or admin). */
    val canSendMessages: Boolean
        get() = myRole == TeamRole.ADMIN || myRole == TeamRole.MANAGER

    /**
     * Only exactly one member gets the singular form, so zero renders as "0 members".
     */
    val memberCountLabel: String
        get() = if (memberCount == 1) "1 member" else "$memberCount members"

    companion object {
        /**
         * Required string fields become empty strings when absent, and optional ones become null
         * when absent or blank, so a sport of " " yields null. Counts accept any Number, so a Long
         * 12 becomes 12. Missing counts fall back to 1 member and 0 pending requests, and
         * created_at falls back to the current time when parsing yields null.
         */
        fun fromMap(map: Map<String, Any?>): Team = Team(
            id = map["id"]?.toString().orEmpty(),
            name = map["name"]?.toString().orEmpty(),
            sport = map["sport"]?.toString()?.takeIf { it.isNotBlank() },
            organization = map["organization"]?.toString()?.takeIf { it.isNotBlank() },
            imageUrl = map["image_url"]?.toString()?.takeIf { it.isNotBlank() },
            joinCode = map["join_code"]?.toString().orEmpty(),
            ownerId = map["owner_id"]?.toString().orEmpty(),
            isOwner = map["is_owner"] as? Boolean ?: false,
            myRole = TeamRole.fromWire(map["my_role"]?.toString()),
            memberCount = (map["member_count"] as? Number)?.toInt() ?: 1,
            pendingRequestCount = (map["pending_request_count"] as? Number)?.toInt() ?: 0,
            conversationId = map["conversation_id"]?.toString()?.takeIf { it.isNotBlank() },
            createdAt = MessagingDates.parse(map["created_at"]) ?: Date(),
        )

        /**
         * Mirrors toCached, re-parsing the role from the stored wire string.
         */
        fun fromCached(cached: CachedTeam): Team = Team(
            id = cached.id,
            name = cached.name,
            sport = cached.sport,
            organization = cached.organization,
            imageUrl = cached.imageUrl,
            joinCode = cached.joinCode,
            ownerId = cached.ownerId,
            isOwner = cached.isOwner,
            myRole = TeamRole.fromWire(cached.myRole),
            memberCount = cached.memberCount,
            pendingRequestCount = cached.pendingRequestCount,
            conversationId = cached.conversationId,
            createdAt = cached.createdAt,
        )
    }

    /** Projects this team into a cached row. */
    fun toCached(): CachedTeam = CachedTeam(
        id = id,
        name = name,
        sport = sport,
        organization = organization,
        imageUrl = imageUrl,
        joinCode = joinCode,
        ownerId = ownerId,
        isOwner = isOwner,
        myRole = myRole.wire,
        memberCount = memberCount,
        pendingRequestCount = pendingRequestCount,
        conversationId = conversationId,
        createdAt = createdAt,
    )
}
