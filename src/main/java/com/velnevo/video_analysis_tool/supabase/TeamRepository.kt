package com.velnevo.video_analysis_tool.supabase

import android.os.Bundle
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.CachedTeamDao
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.services.AnalyticsService
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import io.github.jan.supabase.storage.storage
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Supabase access for teams.
 *
 * Every read and write goes through an RPC; the user's teams are mirrored in the local cached-team
 * table so they can be shown without a network call.
 *
 * Responses are read as raw JSON with gson and mapped through `Team.fromMap` /
 * `TeamMember.fromMap` and friends rather than decoded into `@Serializable` classes.
 */
class TeamRepository : TeamInviteService {

    internal val gson = Gson()
    /**
     * The TypeTokens keep the generic element types for Gson. Gson reads JSON numbers inside these
     * untyped maps as Double.
     */
    internal val listMapType = object : TypeToken<List<Map<String, Any?>>>() {}.type
    private val mapType = object : TypeToken<Map<String, Any?>>() {}.type

    private val currentUserId: String
        get() = MyApplication.userRepository.currentUser?.userID.orEmpty()

    internal val teamDao: CachedTeamDao
        get() = MyApplication.db.cachedTeamDao()

    // MARK: - Reads & create

    /** Fetches teams via `get_teams` and replaces the local mirror with them. */
    suspend fun fetchTeams(): List<Team> = withContext(Dispatchers.IO) {
        val result = MyApplication.supabase.postgrest.rpc("get_teams")
        val rows: List<Map<String, Any?>> = gson.fromJson(result.data, listMapType)
        val teams = rows.map { Team.fromMap(it) }
        // replaceAll runs only after every row has parsed. Teams the server no longer returns are
        // therefore dropped from the mirror, and a parse failure leaves the old mirror untouched.
        teamDao.replaceAll(teams.map { it.toCached() })
        teams
    }

    /** The user's last-known teams, straight from the local mirror, without a network call. */
    suspend fun cachedTeams(): List<Team> = withContext(Dispatchers.IO) {
        teamDao.getAll().map { Team.fromCached(it) }
    }

    /** A fresh local read of one cached team. */
    suspend fun cachedTeam(teamId: String): Team? = withContext(Dispatchers.IO) {
        teamDao.getById(teamId)?.let { Team.fromCached(it) }
    }

    /**
     * Creates a team with an optional banner image via `create_team`, uploading the image first,
     * and caches the new team locally (body in TeamRepositoryCreateTeam.kt).
     */
    suspend fun createTeam(
        name: String,
        sport: String?,
        organization: String?,
        imageLocalPath: String? = null,
        suggestedCode: String? = null,
    ): Team = withContext(Dispatchers.IO) {
        createTeamBody(name, imageLocalPath, sport, organization, suggestedCode)
    }

    /**
     * Updates team details (name/sport/organization) via `update_team` and, when
     * [newImageLocalPath] is given, replaces the banner image -- uploading it, then deleting
     * [existingImagePath] (best-effort: a cleanup failure is logged rather than thrown).
     */
    suspend fun updateTeam(
        teamId: String,
        name: String,
        sport: String?,
        organization: String?,
        newImageLocalPath: String? = null,
        existingImagePath: String? = null,
    ) {
        withContext(Dispatchers.IO) {
            updateTeamCoroutine(teamId, name, sport, organization, newImageLocalPath, existingImagePath)
        }
    }

    /** Deletes a team server-side via `delete_team`, then drops it from the local mirror. */
    suspend fun deleteTeam(teamId: String) = withContext(Dispatchers.IO) {
        try {
            val params = buildJsonObject { put("p_team_id", teamId) }
            MyApplication.supabase.postgrest.rpc("delete_team", params)
            // The local row is removed only after the RPC returns, so a failed server call keeps
            // the team cached. If this local delete throws, the failure event is still logged and
            // rethrown even though the server side succeeded.
            teamDao.deleteById(teamId)
            logEvent(AnalyticsEvent.TeamDeleteSucceeded)
        } catch (e: Exception) {
            logEvent(AnalyticsEvent.TeamDeleteFailed)
            io.sentry.android.core.SentryLogcatAdapter.e(TAG, "Delete team failed: ${e.message}")
            // The failure is logged and reported to analytics, then rethrown so callers still see
            // it.
            throw e
        }
    }

    /** Leaves a team via `leave_team`, then drops it from the local mirror. Failures are logged
     *  and rethrown. */
    suspend fun leaveTeam(teamId: String) = withContext(Dispatchers.IO) {
        try {
            val params = buildJsonObject { put("p_team_id", teamId) }
            MyApplication.supabase.postgrest.rpc("leave_team", params)
            // As with deleteTeam, the mirror changes only after leave_team succeeds.
            teamDao.deleteById(teamId)
            logEvent(AnalyticsEvent.TeamLeaveSucceeded)
        } catch (e: Exception) {
            logEvent(AnalyticsEvent.TeamLeaveFailed)
            io.sentry.android.core.SentryLogcatAdapter.e(TAG, "Leave team failed: ${e.message}")
            throw e
        }
    }

    // MARK: - Membership

    /** Members of one team via `get_team_members`. */
    suspend fun fetchMembers(teamId: String): List<TeamMember> = withContext(Dispatchers.IO) {
        val params = buildJsonObject { put("p_team_id", teamId) }
        val result = MyApplication.supabase.postgrest.rpc("get_team_members", params)
        val rows: List<Map<String, Any?>> = gson.fromJson(result.data, listMapType)
        rows.map { TeamMember.fromMap(it) }
    }

    /** Sets one member's role via `set_team_member_role`. */
    suspend fun setMemberRole(teamId: String, userId: String, role: TeamRole) {
        withContext(Dispatchers.IO) {
            val params = buildJsonObject {
                put("p_team_id", teamId)
                put("p_user_id", userId)
                put("p_role", role.wire)
            }
            MyApplication.supabase.postgrest.rpc("set_team_member_role", params)
            logEvent(
                AnalyticsEvent.TeamMemberRoleChanged,
                Bundle().apply { putString("role", role.wire) },
            )
        }
    }

    /** Removes a member via `remove_team_member` and decrements the cached member count. */
    suspend fun removeMember(teamId: String, userId: String) {
        withContext(Dispatchers.IO) {
            val params = buildJsonObject {
                put("p_team_id", teamId)
                put("p_user_id", userId)
            }
            MyApplication.supabase.postgrest.rpc("remove_team_member", params)
            // The count is adjusted only after the server call succeeds. A team that is not cached
            // is left alone.
            adjustCachedMemberCount(teamId, -1)
            logEvent(AnalyticsEvent.TeamMemberRemoved)
        }
    }

    /** Adds existing app users to a team. Ids are trimmed and blanks dropped; an empty list makes
     *  no call (body in TeamRepositoryAddMembers.kt). */
    suspend fun addMembers(teamId: String, userIds: List<String>) {
        withContext(Dispatchers.IO) {
            addMembersBody(userIds.mapNotNull { it.trimmedOrNull() }, teamId)
        }
    }

    // MARK: - Join requests

    /** A team's join requests via `get_team_join_requests`. */
    suspend fun fetchJoinRequests(teamId: String): List<TeamJoinRequest> = withContext(Dispatchers.IO) {
        val params = buildJsonObject { put("p_team_id", teamId) }
        val result = MyApplication.supabase.postgrest.rpc("get_team_join_requests", params)
        val rows: List<Map<String, Any?>> = gson.fromJson(result.data, listMapType)
        rows.map { TeamJoinRequest.fromMap(it) }
    }

    /** Approves or declines one join request via `respond_to_join_request`. */
    suspend fun respondToJoinRequest(requestId: String, approve: Boolean) {
        withContext(Dispatchers.IO) {
            try {
                val params = buildJsonObject {
                    put("p_request_id", requestId)
                    put("p_approve", approve)
                }
                MyApplication.supabase.postgrest.rpc("respond_to_join_request", params)
                logEvent(
                    AnalyticsEvent.TeamJoinResponseSucceeded,
                    Bundle().apply { putBoolean("approved", approve) },
                )
            } catch (e: Exception) {
                logEvent(AnalyticsEvent.TeamJoinResponseFailed)
                io.sentry.android.core.SentryLogcatAdapter.e(TAG, "Respond to join request failed: ${e.message}")
                // The approve flag is recorded only on success. A failure is logged and rethrown.
                throw e
            }
        }
    }

    // MARK: - Invite links

    /** Previews a team from an invite token via `lookup_team_invite`. */
    override suspend fun lookupTeamInvite(token: String): TeamInvitePreview = withContext(Dispatchers.IO) {
        val params = buildJsonObject { put("p_token", token) }
        val result = MyApplication.supabase.postgrest.rpc("lookup_team_invite", params)
        val row = decodeSingleRow(result.data)
            ?: throw IllegalStateException("The server returned no invite.")
        TeamInvitePreview.fromMap(row)
    }

    /** Accepts an invite token via `accept_team_invite` and caches the team locally so the caller
     *  may navigate straight to it. A failure to cache is only logged. */
    override suspend fun acceptTeamInvite(token: String): TeamInviteAcceptResult = withContext(Dispatchers.IO) {
        try {
            val params = buildJsonObject { put("p_token", token) }
            val result = MyApplication.supabase.postgrest.rpc("accept_team_invite", params)
            val row = decodeSingleRow(result.data)
                ?: throw IllegalStateException("The server returned no result.")
            // A null team in the outcome skips caching, but the result is still logged and
            // returned.
            val outcome = TeamInviteAcceptResult.fromMap(row)
            outcome.team?.let { team ->
                try {
                    teamDao.upsert(team.toCached())
                } catch (cacheError: Throwable) {
                    io.sentry.android.core.SentryLogcatAdapter.w(
                        TAG,
                        "Joined team ${team.id} via invite but caching it locally failed: ${cacheError.message}",
                    )
                }
            }
            logEvent(
                AnalyticsEvent.TeamInviteAcceptSucceeded,
                Bundle().apply { putBoolean("already_member", outcome.alreadyMember) },
            )
            outcome
        } catch (e: Exception) {
            logEvent(AnalyticsEvent.TeamInviteAcceptFailed)
            io.sentry.android.core.SentryLogcatAdapter.e(TAG, "Accept team invite failed: ${e.message}")
            throw e
        }
    }

    // MARK: - Activity

    /** Lists up to `limit` recent team activity items via `get_team_activity`. */
    suspend fun fetchActivity(teamId: String, limit: Int = DEFAULT_ACTIVITY_LIMIT): List<TeamActivityItem> =
        withContext(Dispatchers.IO) {
            val params = buildJsonObject {
                put("p_team_id", teamId)
                // The limit is passed through unchecked; it is not clamped on this side.
                put("p_limit", limit)
            }
            val result = MyApplication.supabase.postgrest.rpc("get_team_activity", params)
            val rows: List<Map<String, Any?>> = gson.fromJson(result.data, listMapType)
            rows.map { TeamActivityItem.fromMap(it) }
        }

    // MARK: - Helpers

    /** Uploads a team banner to the shared `profile-pictures` bucket under a random path and
     *  returns that path. */
    internal suspend fun uploadTeamImage(localPath: String): String {
        val file = File(localPath)
        // Each upload gets a random name, so with upsert disabled a new image never overwrites an
        // existing object. The extension is always .jpg.
        val remotePath = "team-images/${UUID.randomUUID()}.jpg"
        val bytes = file.readBytes()
        // With upsert = false, an object already at remotePath makes the upload fail rather than
        // replace it.
        MyApplication.supabase.storage.from("profile-pictures").upload(remotePath, bytes) { upsert = false }
        return remotePath
    }

    /** Adjusts the locally-cached member count for one team, clamped at 1. */
    internal suspend fun adjustCachedMemberCount(teamId: String, delta: Int) {
        teamDao.getById(teamId)?.let {
            // Clamped so a cached team never shows fewer than one member. For example, a count of
            // 5 with delta -1 gives 4, and a count of 1 with delta -1 stays 1.
            teamDao.upsert(it.copy(memberCount = maxOf(1, it.memberCount + delta)))
        }
    }

    /** Decodes a single-object RPC response. Falls back to unwrapping the first element of an
     *  array, or null if that fails too. */
    private fun decodeSingleRow(data: String): Map<String, Any?>? = try {
        // An object body is tried first. If that fails, a JSON array is read and its first row is
        // used. An empty array or an unparseable body gives null, which every caller turns into an
        // IllegalStateException.
        gson.fromJson<Map<String, Any?>>(data, mapType)
    } catch (_: Exception) {
        runCatching {
            val rows: List<Map<String, Any?>> = gson.fromJson(data, listMapType)
            rows.firstOrNull()
        }.getOrNull()
    }

    /** Extracts a scalar string from an RPC response whose body is a bare JSON string. */
    internal fun decodeScalarString(data: String): String? = try {
        gson.fromJson(data, String::class.java)
    } catch (_: Exception) {
        // Gson could not read the body as a JSON string, so this falls back to the raw text with
        // surrounding quotes removed. A body like `"ABC123"` gives ABC123, and an empty or
        // whitespace-only body gives null.
        data.trim().removeSurrounding("\"").takeIf { it.isNotEmpty() }
    }

    internal fun logEvent(event: AnalyticsEvent, params: Bundle? = null) {
        AnalyticsService.logEvent(event, params)
    }

    /**
     * Returns the trimmed string, or null when nothing but whitespace remains.
     */
    internal fun String.trimmedOrNull(): String? = trim().takeIf { it.isNotEmpty() }

    companion object {
        const val TAG = "TeamRepository"
        /** Default page size for [fetchActivity]. */
        const val DEFAULT_ACTIVITY_LIMIT = 50
    }
}
