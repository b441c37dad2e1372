// Stands in for the Supabase backend: the database functions (PostgREST /rpc) over the stored rows.
package com.velnevo.video_analysis_tool.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** One call of a database function by [uid] (null: anon) with parameters [p]. */
class Rpcs(private val db: Db, private val uid: String?, private val p: JsonObject) {
    private val me get() = uid ?: raise("Not authenticated")
    private fun s(k: String) = (p[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    private fun need(k: String) = s(k) ?: raise("$k is required")

    private fun profile(id: String?) = db["users"].find("user_id" to id)
    private fun name(id: String?) = profile(id)?.str("name")
    private fun role(teamId: String?, user: String? = uid) = db["team_members"].find("team_id" to teamId, "user_id" to user)?.str("role")
    private fun team(id: String?) = db["teams"].find("id" to id) ?: raise("Team not found")
    private fun manager(teamId: String) { if (role(teamId) !in setOf("ADMIN", "MANAGER")) raise("Only team admins can manage this team") }
    private fun member(teamId: String) { role(teamId) ?: raise("You are not a member of this team") }
    private fun participant(convId: String?, user: String? = uid) = db["conversation_participants"].find("conversation_id" to convId, "user_id" to user)
    private fun blocked(a: String?, b: String?) = db["blocks"].find("blocker_id" to a, "blocked_id" to b) != null || db["blocks"].find("blocker_id" to b, "blocked_id" to a) != null
    private fun row(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { it.first to js(it.second) })
    private fun notify(receiver: String?, type: String, vararg metadata: Pair<String, Any?>) {
        if (receiver != null && receiver != uid) db.insert("notifications", mapOf("receiver_id" to js(receiver), "type" to js(type),
            "metadata" to row("sender_name" to name(uid), "sender_picture" to profile(uid)?.str("profile_picture"), *metadata)))
    }
    private fun code(taken: (String) -> Boolean): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        while (true) (1..6).map { alphabet[java.security.SecureRandom().nextInt(alphabet.length)] }.joinToString("").let { if (!taken(it)) return it }
    }
    private fun joinTeam(teamId: String, user: String, role: String = "MEMBER") {
        if (role(teamId, user) == null) db.insert("team_members", mapOf("team_id" to js(teamId), "user_id" to js(user), "role" to js(role)))
        db["conversations"].find("type" to "TEAM", "team_id" to teamId)?.let { c ->
            if (participant(c.str("id"), user) == null) db.insert("conversation_participants", mapOf("conversation_id" to c["id"], "user_id" to js(user)))
        }
    }

    /** Whether [uid] may read [row] of [table] (the row-level policies the realtime feed applies). */
    fun canRead(table: String, row: Row) = when (table) {
        "messages" -> participant(row.str("conversation_id")) != null
        "notifications" -> row.str("receiver_id") == uid
        else -> true
    }

    private fun teamRow(t: Row): JsonObject {
        val id = t.str("id")
        val myRole = role(id)
        return JsonObject(t + row("is_owner" to (t.str("owner_id") == uid), "my_role" to myRole,
            "member_count" to db["team_members"].all("team_id" to id).size,
            "pending_request_count" to if (myRole in setOf("ADMIN", "MANAGER")) db["team_join_requests"].all("team_id" to id, "status" to "PENDING").size else 0,
            "conversation_id" to db["conversations"].find("type" to "TEAM", "team_id" to id)?.str("id")))
    }

    private fun userRow(user: String?, vararg extra: Pair<String, Any?>): JsonObject {
        val u = profile(user)
        return row("user_id" to user, "name" to u?.str("name"), "profile_picture" to u?.str("profile_picture"),
            "user_type" to u?.str("type"), "user_sport" to u?.str("sport"), "user_organization" to u?.str("organization"), *extra)
    }

    private fun conversationRow(c: Row): JsonObject {
        val id = c.str("id")
        val mine = participant(id)
        val others = db["conversation_participants"].all("conversation_id" to id).mapNotNull { it.str("user_id") }.filter { it != uid }
        val messages = db["messages"].all("conversation_id" to id).filter { it.str("deleted") != "true" }
        val last = messages.maxByOrNull { it.str("created_at")!! }
        val direct = c.str("type") == "DIRECT"
        val team = if (direct) null else db["teams"].find("id" to c.str("team_id"))
        return JsonObject(c + row("title" to if (direct) name(others.firstOrNull()) else team?.str("name"),
            "avatar_url" to if (direct) profile(others.firstOrNull())?.str("profile_picture") else team?.str("image_url"),
            "other_user_id" to if (direct) others.firstOrNull() else null,
            "last_message_preview" to last?.let { preview(it) }, "last_message_sender_id" to last?.str("sender_id"),
            "last_read_at" to mine?.str("last_read_at"), "muted" to (mine?.str("muted") == "true"),
            "unread_count" to messages.count { m -> m.str("sender_id") != uid && mine?.str("last_read_at").let { it == null || m.str("created_at")!! > it } },
            "participant_count" to others.size + 1))
    }

    private fun preview(m: Row) = when (m.str("kind")) {
        "VIDEO" -> m.str("body") ?: "Shared a video"
        "INVITE" -> "Team invite"
        else -> m.str("body")
    }

    private fun sendMessage(convId: String, body: String?, videoUuid: String?, inviteTeamId: String?): JsonElement {
        val conv = db["conversations"].find("id" to convId) ?: raise("Conversation not found")
        participant(convId) ?: raise("You are not a participant in this conversation")
        val others = db["conversation_participants"].all("conversation_id" to convId).filter { it.str("user_id") != uid }
        if (conv.str("type") == "DIRECT" && others.any { blocked(uid, it.str("user_id")) }) raise("You cannot message this user")
        val text = body?.trim()?.takeIf { it.isNotEmpty() }
        if (text != null && text.length > 4000) raise("Message is too long")
        val (kind, metadata) = when {
            videoUuid != null -> {
                val video = db["videos"].find("uuid" to videoUuid) ?: raise("Video not found")
                if (video.str("user_id") != uid) raise("Only the video owner can share this video")
                "VIDEO" to row("video_uuid" to videoUuid, "video_title" to video.str("title"), "thumbnail_url" to video.str("thumbnail_url"))
            }
            inviteTeamId != null -> {
                val t = team(inviteTeamId)
                manager(inviteTeamId)
                val expires = OffsetDateTime.now(ZoneOffset.UTC).plusDays(7).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                val invite = db.insert("team_invites", mapOf("team_id" to js(inviteTeamId), "inviter_id" to js(uid), "expires_at" to js(expires)))
                "INVITE" to row("invite_token" to invite.str("token"), "team_id" to inviteTeamId, "team_name" to t.str("name"),
                    "thumbnail_url" to t.str("image_url"))
            }
            text == null -> raise("Message body cannot be empty")
            else -> "TEXT" to JsonObject(emptyMap())
        }
        val message = db.insert("messages", mapOf("conversation_id" to js(convId), "sender_id" to js(uid), "kind" to js(kind),
            "body" to js(text), "metadata" to metadata))
        val at = message.str("created_at")
        db.update("conversations", conv, mapOf("last_message_at" to js(at), "updated_at" to js(at)))
        db.update("conversation_participants", participant(convId)!!, mapOf("last_read_at" to js(at)))
        others.filter { it.str("muted") != "true" }.forEach {
            notify(it.str("user_id"), "MESSAGE_RECEIVED", "conversation_id" to convId, "preview" to preview(message), "message" to preview(message))
        }
        return JsonObject(message)
    }

    private fun inviteStatus(invite: Row?): String = when {
        invite == null || db["teams"].find("id" to invite.str("team_id")) == null -> "INVALID"
        invite.str("status") == "REVOKED" -> "REVOKED"
        invite.str("expires_at")!! < OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) -> "EXPIRED"
        role(invite.str("team_id")) != null -> "ALREADY_MEMBER"
        else -> "VALID"
    }

    private fun lookupTeam(): JsonElement {
        val t = db["teams"].rows.firstOrNull { it.str("join_code").equals(need("p_code").trim(), ignoreCase = true) } ?: return JsonArray(emptyList())
        val id = t.str("id")
        val status = when {
            t.str("owner_id") == uid -> "OWNER"
            role(id) != null -> "MEMBER"
            db["team_join_requests"].find("team_id" to id, "user_id" to uid, "status" to "PENDING") != null -> "PENDING"
            else -> "NONE"
        }
        return JsonArray(listOf(row("id" to id, "name" to t.str("name"), "organization" to t.str("organization"), "sport" to t.str("sport"),
            "image_url" to t.str("image_url"), "member_count" to db["team_members"].all("team_id" to id).size, "my_status" to status)))
    }

    private fun createTeam(): JsonElement {
        val name = s("p_name")?.trim().orEmpty()
        if (name.isEmpty()) raise("Team name cannot be empty")
        if (name.length > 100) raise("Team name is too long")
        val teams = db["teams"]
        val wanted = (s("p_suggested_code") ?: s("p_join_code"))?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }
        val joinCode = wanted?.takeIf { w -> teams.rows.none { it.str("join_code") == w } } ?: code { c -> teams.rows.any { it.str("join_code") == c } }
        val t = db.insert("teams", mapOf("name" to js(name), "sport" to js(s("p_sport")), "organization" to js(s("p_organization")),
            "image_url" to js(s("p_image_path") ?: s("p_image_url")), "join_code" to js(joinCode), "owner_id" to js(me)))
        joinTeam(t.str("id")!!, me, "ADMIN")
        return JsonArray(listOf(teamRow(t)))
    }

    private fun getOrCreateConversation(direct: Boolean): JsonElement {
        val conversations = db["conversations"]
        val conv = if (direct) {
            val other = need("p_other_user_id")
            if (other == me) raise("You cannot start a conversation with yourself")
            profile(other) ?: raise("User not found")
            if (blocked(uid, other)) raise("You cannot message this user")
            conversations.all("type" to "DIRECT").firstOrNull { participant(it.str("id")) != null && participant(it.str("id"), other) != null }
                ?: db.insert("conversations", mapOf("type" to js("DIRECT"))).also { c ->
                    listOf(me, other).forEach { db.insert("conversation_participants", mapOf("conversation_id" to c["id"], "user_id" to js(it))) }
                }
        } else {
            val teamId = need("p_team_id")
            team(teamId); member(teamId)
            conversations.find("type" to "TEAM", "team_id" to teamId) ?: db.insert("conversations", mapOf("type" to js("TEAM"), "team_id" to js(teamId))).also { c ->
                db["team_members"].all("team_id" to teamId).forEach { db.insert("conversation_participants", mapOf("conversation_id" to c["id"], "user_id" to it["user_id"])) }
            }
        }
        return conversationRow(conv)
    }

    private fun linkUsers(a: String, b: String) {
        for ((x, y) in listOf(a to b, b to a)) profile(x)?.let { u ->
            val linked = (u["linked_accounts"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }
            if (y !in linked) db.update("users", u, mapOf("linked_accounts" to js(linked + y)))
        }
    }

    companion object {
        private val REASONS = setOf("HARASSMENT", "SPAM", "INAPPROPRIATE", "IMPERSONATION", "CHILD_SAFETY", "OTHER")

        val functions: Map<String, Rpcs.() -> JsonElement?> = mapOf(
            "get_athletes_with_user_picture" to {
                JsonArray(db["athletes"].all("user_id" to me).filter { it.str("deleted") != "true" }.map { a ->
                    JsonObject(a + row("profile_picture" to (profile(a.str("linked_user_id"))?.str("profile_picture") ?: a.str("profile_picture"))))
                })
            },
            "lookup_connection_code_profile" to {
                val owner = db["connection_codes"].rows.firstOrNull { it.str("code").equals(need("p_code").trim(), ignoreCase = true) }?.str("user_id")
                val u = profile(owner)
                JsonArray(listOfNotNull(u?.let { row("user_id" to owner, "name" to it.str("name"), "sport" to it.str("sport"), "organization" to it.str("organization")) }))
            },
            "request_connection_with_code" to {
                val owner = db["connection_codes"].rows.firstOrNull { it.str("code").equals(need("p_code").trim(), ignoreCase = true) }?.str("user_id")
                    ?: raise("Invalid connection code")
                if (owner == me) raise("You cannot connect with yourself")
                val linked = (profile(me)?.get("linked_accounts") as? JsonArray).orEmpty().any { it.jsonPrimitive.content == owner }
                val pending = db["account_link_requests"].find("requester_id" to me, "linked_id" to owner, "status" to "PENDING")
                val request = when {
                    linked || pending != null -> pending
                    else -> db.insert("account_link_requests", mapOf("requester_id" to js(me), "requester_name" to js(name(me)), "linked_id" to js(owner)))
                        .also { notify(owner, "CONNECTION_REQUEST", "request_id" to it.str("id")) }
                }
                row("status" to if (linked) "ACCEPTED" else "PENDING", "receiver_name" to (name(owner) ?: ""), "request_id" to request?.str("id"))
            },
            "handle_connection_request" to {
                val request = db["account_link_requests"].find("id" to need("p_request_id")) ?: raise("Request not found")
                if (request.str("linked_id") != me) raise("Only the receiver can answer this request")
                if (request.str("status") != "PENDING") raise("Request already handled")
                val action = need("p_action").uppercase().also { if (it !in setOf("ACCEPTED", "REJECTED")) raise("Invalid action") }
                db.update("account_link_requests", request, mapOf("status" to js(action)))
                if (action == "ACCEPTED") {
                    linkUsers(me, request.str("requester_id")!!)
                    notify(request.str("requester_id"), "CONNECTION_ACCEPTED", "request_id" to request.str("id"))
                }
                null
            },
            "register_device_token" to {
                db.insert("device_tokens", mapOf("token" to js(need("p_token")), "user_id" to js(me), "platform" to js(s("p_platform")),
                    "token_type" to js(s("p_token_type")), "environment" to js(s("p_environment")), "app_version" to js(s("p_app_version")),
                    "bundle_id" to js(s("p_bundle_id")), "updated_at" to js(now())), upsert = true)
                null
            },
            "block_user" to {
                val other = need("p_user_id").lowercase()
                if (other == me) raise("You cannot block yourself")
                if (db["blocks"].find("blocker_id" to me, "blocked_id" to other) == null)
                    db.insert("blocks", mapOf("blocker_id" to js(me), "blocked_id" to js(other)))
                null
            },
            "unblock_user" to { db["blocks"].rows.removeAll(db["blocks"].all("blocker_id" to me, "blocked_id" to need("p_user_id").lowercase())); null },
            "get_blocked_user_ids" to { JsonArray(db["blocks"].all("blocker_id" to me).map { row("blocked_id" to it.str("blocked_id")) }) },
            "report_user" to {
                val reason = need("p_reason").also { if (it !in REASONS) raise("Invalid report reason") }
                profile(need("p_user_id")) ?: raise("User not found")
                db.insert("reports", mapOf("reporter_id" to js(me), "reported_user_id" to js(s("p_user_id")), "reason" to js(reason), "details" to js(s("p_details"))))
                null
            },
            "report_message" to {
                val reason = need("p_reason").also { if (it !in REASONS) raise("Invalid report reason") }
                val message = db["messages"].find("id" to need("p_message_id")) ?: raise("Message not found")
                participant(message.str("conversation_id")) ?: raise("You are not a participant in this conversation")
                db.insert("reports", mapOf("reporter_id" to js(me), "reported_user_id" to message["sender_id"], "message_id" to message["id"],
                    "reason" to js(reason), "details" to js(s("p_details"))))
                null
            },
            "get_teams" to {
                JsonArray(db["team_members"].all("user_id" to me).mapNotNull { db["teams"].find("id" to it.str("team_id")) }
                    .sortedBy { it.str("created_at") }.map { teamRow(it) })
            },
            "create_team" to { createTeam() },
            "update_team" to {
                val t = team(need("p_team_id")).also { manager(it.str("id")!!) }
                val changes = mutableMapOf<String, JsonElement>()
                s("p_name")?.trim()?.let { if (it.isEmpty()) raise("Team name cannot be empty"); changes["name"] = js(it) }
                for ((param, col) in listOf("p_sport" to "sport", "p_organization" to "organization")) if (param in p) changes[col] = js(s(param))
                (s("p_image_path") ?: s("p_image_url"))?.let { changes["image_url"] = js(it) }
                db.update("teams", t, changes)
                null
            },
            "set_team_join_code" to {
                val t = team(need("p_team_id")).also { manager(it.str("id")!!) }
                val joinCode = s("p_code")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() } ?: code { c -> db["teams"].rows.any { it.str("join_code") == c } }
                db.update("teams", t, mapOf("join_code" to js(joinCode)))
                JsonPrimitive(joinCode)
            },
            "delete_team" to {
                val t = team(need("p_team_id"))
                if (t.str("owner_id") != me) raise("Only the team owner can delete the team")
                val id = t.str("id")
                db["teams"].rows.remove(t)
                for (table in listOf("team_members", "team_join_requests", "team_invites")) db[table].rows.removeAll(db[table].all("team_id" to id))
                db["conversations"].all("type" to "TEAM", "team_id" to id).forEach { c ->
                    db["conversations"].rows.remove(c)
                    for (table in listOf("conversation_participants", "messages")) db[table].rows.removeAll(db[table].all("conversation_id" to c.str("id")))
                }
                null
            },
            "leave_team" to {
                val t = team(need("p_team_id")).also { member(it.str("id")!!) }
                if (t.str("owner_id") == me) raise("The team owner cannot leave the team")
                db["team_members"].rows.removeAll(db["team_members"].all("team_id" to t.str("id"), "user_id" to me))
                db["conversations"].find("type" to "TEAM", "team_id" to t.str("id"))?.let { participant(it.str("id"))?.let(db["conversation_participants"].rows::remove) }
                null
            },
            "get_team_members" to {
                val t = team(need("p_team_id")).also { member(it.str("id")!!) }
                JsonArray(db["team_members"].all("team_id" to t.str("id")).sortedBy { it.str("joined_at") }.map { m ->
                    userRow(m.str("user_id"), "role" to m.str("role"), "is_owner" to (m.str("user_id") == t.str("owner_id")), "joined_at" to m.str("joined_at"))
                })
            },
            "set_team_member_role" to {
                val t = team(need("p_team_id"))
                if (role(t.str("id")) != "ADMIN") raise("Only team admins can change roles")
                val newRole = need("p_role").uppercase().also { if (it !in setOf("ADMIN", "MANAGER", "MEMBER")) raise("Invalid role") }
                if (need("p_user_id") == t.str("owner_id")) raise("Cannot change the team owner's role")
                val m = db["team_members"].find("team_id" to t.str("id"), "user_id" to s("p_user_id")) ?: raise("User is not a member of this team")
                db.update("team_members", m, mapOf("role" to js(newRole)))
                null
            },
            "remove_team_member" to {
                val t = team(need("p_team_id")).also { manager(it.str("id")!!) }
                if (need("p_user_id") == t.str("owner_id")) raise("Cannot remove the team owner")
                db["team_members"].rows.removeAll(db["team_members"].all("team_id" to t.str("id"), "user_id" to s("p_user_id")))
                db["conversations"].find("type" to "TEAM", "team_id" to t.str("id"))?.let { c ->
                    participant(c.str("id"), s("p_user_id"))?.let(db["conversation_participants"].rows::remove)
                }
                null
            },
            "add_team_members" to {
                // A user id in p_user_ids with no profile raises only after the users listed
                // before it were already joined and notified, and those writes stay in the stored
                // rows; a Postgres function called through PostgREST /rpc runs in one transaction,
                // so its error would roll back the whole call.
                val t = team(need("p_team_id")).also { manager(it.str("id")!!) }
                (p["p_user_ids"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }.forEach { user ->
                    profile(user) ?: raise("User not found")
                    if (role(t.str("id"), user) == null) {
                        joinTeam(t.str("id")!!, user)
                        notify(user, "TEAM_MEMBER_ADDED", "team_id" to t.str("id"), "team_name" to t.str("name"))
                    }
                }
                null
            },
            "lookup_team_join" to { lookupTeam() },
            "lookup_team_by_code" to { lookupTeam() },
            "request_to_join_team" to {
                val t = db["teams"].rows.firstOrNull { it.str("join_code").equals(need("p_code").trim(), ignoreCase = true) } ?: raise("Invalid team code")
                val id = t.str("id")
                if (role(id) != null) raise("You are already a member of this team")
                val request = db["team_join_requests"].find("team_id" to id, "user_id" to me, "status" to "PENDING")
                    ?: db.insert("team_join_requests", mapOf("team_id" to js(id), "user_id" to js(me))).also { r ->
                        db["team_members"].all("team_id" to id).filter { it.str("role") in setOf("ADMIN", "MANAGER") }.forEach {
                            notify(it.str("user_id"), "TEAM_JOIN_REQUEST", "team_id" to id, "team_name" to t.str("name"), "request_id" to r.str("id"))
                        }
                    }
                JsonArray(listOf(row("id" to request.str("id"), "team_id" to id, "team_name" to t.str("name"), "status" to request.str("status"),
                    "created_at" to request.str("created_at"))))
            },
            "get_team_join_requests" to {
                val t = team(need("p_team_id")).also { manager(it.str("id")!!) }
                JsonArray(db["team_join_requests"].all("team_id" to t.str("id"), "status" to "PENDING").map { r ->
                    userRow(r.str("user_id"), "id" to r.str("id"), "created_at" to r.str("created_at"))
                })
            },
            "respond_to_join_request" to {
                val r = db["team_join_requests"].find("id" to need("p_request_id")) ?: raise("Request not found")
                val t = team(r.str("team_id")).also { manager(it.str("id")!!) }
                if (r.str("status") != "PENDING") raise("Request already handled")
                val approve = (p["p_approve"] as? JsonPrimitive)?.booleanOrNull ?: raise("p_approve is required")
                db.update("team_join_requests", r, mapOf("status" to js(if (approve) "APPROVED" else "DECLINED")))
                if (approve) joinTeam(t.str("id")!!, r.str("user_id")!!)
                notify(r.str("user_id"), if (approve) "TEAM_JOIN_APPROVED" else "TEAM_JOIN_DECLINED", "team_id" to t.str("id"), "team_name" to t.str("name"))
                null
            },
            "get_my_join_request_status" to {
                val ids = (p["p_request_ids"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }.toSet()
                JsonArray(db["team_join_requests"].all("user_id" to me).filter { it.str("id") in ids }.map { row("id" to it.str("id"), "status" to it.str("status")) })
            },
            "lookup_team_invite" to {
                val invite = db["team_invites"].find("token" to need("p_token"))
                val status = inviteStatus(invite)
                val t = db["teams"].find("id" to invite?.str("team_id"))
                JsonArray(listOf(row("team_name" to t?.str("name"), "sport" to t?.str("sport"), "organization" to t?.str("organization"),
                    "image_url" to t?.str("image_url"), "member_count" to db["team_members"].all("team_id" to t?.str("id")).size,
                    "inviter_name" to name(invite?.str("inviter_id")), "status" to status)))
            },
            "accept_team_invite" to {
                val user = me
                val invite = db["team_invites"].find("token" to need("p_token"))
                val status = inviteStatus(invite)
                if (status !in setOf("VALID", "ALREADY_MEMBER")) raise("This invite is ${status.lowercase()}")
                val t = team(invite!!.str("team_id"))
                if (status == "VALID") joinTeam(t.str("id")!!, user)
                row("team" to teamRow(t), "team_id" to t.str("id"), "team_name" to t.str("name"), "already_member" to (status == "ALREADY_MEMBER"))
            },
            "get_team_activity" to {
                val t = team(need("p_team_id")).also { member(it.str("id")!!) }
                val joined = db["team_members"].all("team_id" to t.str("id")).map {
                    row("occurred_at" to it.str("joined_at"), "kind" to "MEMBER_JOINED", "actor_id" to it.str("user_id"),
                        "actor_name" to name(it.str("user_id")), "actor_picture" to profile(it.str("user_id"))?.str("profile_picture"))
                }
                val conv = db["conversations"].find("type" to "TEAM", "team_id" to t.str("id"))
                val sent = db["messages"].all("conversation_id" to conv?.str("id")).filter { conv != null && it.str("deleted") != "true" }.map { m ->
                    val meta = m["metadata"] as? JsonObject
                    row("occurred_at" to m.str("created_at"), "kind" to if (m.str("kind") == "VIDEO") "VIDEO_SHARED" else "MESSAGE_SENT",
                        "actor_id" to m.str("sender_id"), "actor_name" to name(m.str("sender_id")),
                        "actor_picture" to profile(m.str("sender_id"))?.str("profile_picture"), "video_uuid" to meta?.get("video_uuid"),
                        "video_title" to meta?.get("video_title"), "preview" to preview(m))
                }
                JsonArray((joined + sent).sortedByDescending { it["occurred_at"]?.jsonPrimitive?.content }.take(s("p_limit")?.toIntOrNull() ?: 50))
            },
            "get_conversations" to {
                JsonArray(db["conversation_participants"].all("user_id" to me).mapNotNull { db["conversations"].find("id" to it.str("conversation_id")) }
                    .map { conversationRow(it) }.sortedByDescending { (it["last_message_at"] as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content ?: it["created_at"]!!.jsonPrimitive.content })
            },
            "get_or_create_direct_conversation" to { getOrCreateConversation(direct = true) },
            "get_or_create_team_conversation" to { getOrCreateConversation(direct = false) },
            "send_message" to { sendMessage(need("p_conversation_id"), s("p_body"), s("p_shared_video_uuid") ?: s("p_video_uuid"), s("p_team_invite_team_id")) },
            "send_team_invite" to { sendMessage(need("p_conversation_id"), null, null, need("p_team_id")) },
            "get_invitable_teams" to {
                val convId = need("p_conversation_id")
                participant(convId) ?: raise("You are not a participant in this conversation")
                val others = db["conversation_participants"].all("conversation_id" to convId).mapNotNull { it.str("user_id") }.filter { it != uid }
                JsonArray(db["team_members"].all("user_id" to me).filter { it.str("role") in setOf("ADMIN", "MANAGER") }
                    .mapNotNull { db["teams"].find("id" to it.str("team_id")) }
                    .filter { t -> others.any { role(t.str("id"), it) == null } }.map { teamRow(it) })
            },
            "get_conversation_participants" to {
                val convId = need("p_conversation_id")
                participant(convId) ?: raise("You are not a participant in this conversation")
                JsonArray(db["conversation_participants"].all("conversation_id" to convId).map { c ->
                    row("user_id" to c.str("user_id"), "name" to name(c.str("user_id")), "profile_picture" to profile(c.str("user_id"))?.str("profile_picture"),
                        "joined_at" to c.str("joined_at"), "last_read_at" to c.str("last_read_at"), "muted" to (c.str("muted") == "true"))
                })
            },
            "get_conversation_shared_videos" to {
                val convId = need("p_conversation_id")
                participant(convId) ?: raise("You are not a participant in this conversation")
                JsonArray(db["messages"].all("conversation_id" to convId, "kind" to "VIDEO").filter { it.str("deleted") != "true" }
                    .sortedByDescending { it.str("created_at") }.map { m ->
                        val meta = m["metadata"] as? JsonObject
                        row("video_uuid" to meta?.get("video_uuid"), "video_title" to meta?.get("video_title"), "thumbnail_url" to meta?.get("thumbnail_url"),
                            "shared_by" to m.str("sender_id"), "shared_at" to m.str("created_at"))
                    })
            },
            "claim_activation_achievement" to {
                val version = need("p_definition_version")
                val claimed = db["activation_claims"].find("user_id" to me, "definition_version" to version) != null
                if (!claimed) db.insert("activation_claims", mapOf("user_id" to js(me), "definition_version" to js(version)))
                JsonPrimitive(!claimed)
            },
        )
    }
}
