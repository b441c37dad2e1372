package com.velnevo.video_analysis_tool.supabase

import android.os.Bundle
import android.util.Log
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.services.AnalyticsService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velnevo.video_analysis_tool.MyApplication
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.result.PostgrestResult
import io.github.jan.supabase.postgrest.rpc
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import io.sentry.android.core.SentryLogcatAdapter
import java.lang.reflect.Type
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Chat layer for the messaging feature.
 *
 * Conversations, messages and participants are fetched from Supabase and
 * mirrored into the local cache. A realtime channel on the `messages` table
 * delivers incoming messages for the signed-in user.
 */
class MessagingRepository : TeamConversationProvider, DirectInviteSender {

    private val gson = Gson()
    /**
     * TypeTokens keep the generic types that are erased at runtime. Gson decodes JSON numbers in
     * these Any? maps as Double, so 7 arrives as 7.0.
     */
    private val listMapType: Type = object : TypeToken<List<Map<String, Any?>>>() {}.type
    private val mapType: Type = object : TypeToken<Map<String, Any?>>() {}.type

    companion object {
        const val TAG = "MessagingRepository"

        /** Default messages page size. */
        const val DEFAULT_PAGE_SIZE = 50

        // Shared across instances so the subscription outlives its callers.
        // A token returned to the caller authorises the matching
        // unsubscribe; the mutex serialises concurrent calls so we never
        // tear down a different subscriber's channel.
        private val realtimeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private val realtimeMutex = Mutex()
        /**
         * These four fields are read and written only while realtimeMutex is held.
         */
        private var realtimeChannel: RealtimeChannel? = null
        private var realtimeJob: Job? = null
        private var realtimeToken: Long = 0L
        private var realtimeTokenCounter: Long = 0L

        /**
         * Maps an exception's message to the error code the UI branches on.
         * Pure function so it's straightforward to unit test without
         * spinning up the Supabase client.
         */
        fun classifyError(error: Exception): String {
            // A null message maps to "unknown". Locale.ROOT keeps lowercasing independent of the
            // device locale.
            val msg = error.message?.lowercase(Locale.ROOT) ?: return "unknown"
            // First match wins, so order matters: "network error for participant" gives "network",
            // and a message with both "only team admins" and "owner" gives "not_team_admin".
            return when {
                msg.contains("network") || msg.contains("offline") || msg.contains("internet") ||
                    msg.contains("unable to resolve host") || msg.contains("timeout") -> "network"
                msg.contains("participant") -> "not_participant"
                msg.contains("already_member") || msg.contains("already a member") -> "already_member"
                msg.contains("only team admins") || msg.contains("not_team_admin") -> "not_team_admin"
                msg.contains("owner") -> "not_video_owner"
                msg.contains("empty") || msg.contains("too long") -> "validation"
                else -> "unknown"
            }
        }
    }

    /**
     * Empty string when nobody is signed in; callers check isEmpty() before querying.
     */
    private val currentUserId: String
        get() = MyApplication.userRepository.currentUser?.userID.orEmpty()

    // region — conversations

    /**
     * List the current user's conversations via the `get_conversations`
     * RPC and replace the local cache with the result.
     */
    suspend fun fetchConversations(): List<ChatConversation> = withContext(Dispatchers.IO) {
        val result = MyApplication.supabase.postgrest.rpc("get_conversations")
        val maps: List<Map<String, Any?>> = gson.fromJson(result.data, listMapType)
        val conversations = maps.map { ChatConversation.fromMap(it) }
        // Full replacement: cached conversations that the RPC no longer returns are removed.
        getConversationDao().deleteAll()
        getConversationDao().upsertAll(conversations.map { it.toCached() })
        conversations
    }

    /**
     * Return the (possibly empty) list of conversations from the local cache.
     */
    override suspend fun cachedConversations(): List<ChatConversation> = withContext(Dispatchers.IO) {
        getConversationDao().getAll().map { ChatConversation.fromCached(it) }
    }

    suspend fun cachedConversation(conversationId: String): ChatConversation? =
        withContext(Dispatchers.IO) {
            getConversationDao().getById(conversationId)?.let { ChatConversation.fromCached(it) }
        }

    override suspend fun getOrCreateDirectConversation(otherUserId: String): ChatConversation {
        return getOrCreateConversation(type = "direct") {
            MyApplication.supabase.postgrest.rpc(
                "get_or_create_direct_conversation",
                mapOf("p_other_user_id" to otherUserId),
            )
        }
    }

    override suspend fun getOrCreateTeamConversation(teamId: String): ChatConversation {
        return getOrCreateConversation(type = "team") {
            MyApplication.supabase.postgrest.rpc(
                "get_or_create_team_conversation",
                mapOf("p_team_id" to teamId),
            )
        }
    }

    private suspend fun getOrCreateConversation(
        type: String,
        call: suspend () -> PostgrestResult
    ): ChatConversation = withContext(Dispatchers.IO) {
        try {
            // The RPC returns the resolved conversation row as a single object.
            val obj: Map<String, Any?> = gson.fromJson(call().data, mapType)
            // Passes the type implied by which RPC was called.
            val conversation = ChatConversation.fromMap(obj, fallbackType = type)
            // Cached before success is logged, so a failed local upsert counts as a failed start.
            getConversationDao().upsert(conversation.toCached())
            AnalyticsService.logEvent(AnalyticsEvent.ConversationStartSucceeded, Bundle().apply {
                putString("type", type)
            })
            conversation
        } catch (e: Exception) {
            AnalyticsService.logEvent(AnalyticsEvent.ConversationStartFailed, Bundle().apply {
                putString("type", type)
            })
            SentryLogcatAdapter.e(TAG, "Failed to open $type conversation: ${e.message}")
            throw e
        }
    }

    // endregion — conversations

    // region — messages

    /**
     * Newest-first page of messages for a conversation, paginated via the
     * `created_at` keyset cursor. On the first call, leave [before] null;
     * on subsequent calls pass the `created_at` of the oldest message in
     * the current page.
     */
    suspend fun fetchMessages(
        conversationId: String,
        before: String? = null,
        limit: Int = DEFAULT_PAGE_SIZE
    ): List<ChatMessageData> = withContext(Dispatchers.IO) {
        val result = MyApplication.supabase.from("messages").select {
            filter {
                eq("conversation_id", conversationId)
                // Strictly older than the cursor; rows with exactly the cursor's created_at are
                // not returned again.
                if (before != null) lt("created_at", before)
            }
            order("created_at", Order.DESCENDING)
            limit(limit.toLong())
        }
        val maps: List<Map<String, Any?>> = gson.fromJson(result.data, listMapType)

        val messages = maps.map { row -> ChatMessageData.fromMap(row) }
        // Upsert, so fetching the same page twice does not duplicate cached rows.
        getMessageDao().upsertAll(messages.map { it.toCached() })
        messages
    }

    /**
     * Return the (possibly empty) page of messages from the local cache for
     * a conversation. Pass [before] to keep only messages older than it.
     */
    suspend fun cachedMessages(
        conversationId: String,
        before: Date? = null,
        limit: Int = DEFAULT_PAGE_SIZE
    ): List<ChatMessageData> =
        withContext(Dispatchers.IO) {
            val entities = if (before != null) {
                getMessageDao().getBefore(conversationId, before, limit)
            } else {
                getMessageDao().getLatest(conversationId, limit)
            }
            entities.map { ChatMessageData.fromCached(it) }
        }

    suspend fun sendTextMessage(
        conversationId: String,
        body: String
    ): ChatMessageData {
        val trimmed = body.trim()
        // Throws IllegalArgumentException for whitespace-only input; its message contains "empty",
        // so classifyError maps it to "validation".
        require(trimmed.isNotEmpty()) { "Message can't be empty." }
        return send(conversationId, OutgoingMessageContent.Text(trimmed))
    }

    suspend fun sendVideoMessage(
        conversationId: String,
        videoUuid: String,
        caption: String? = null
    ): ChatMessageData =
        send(conversationId, OutgoingMessageContent.Video(videoUuid, caption))

    /**
     * Sends a team-invite message for [teamId] into [conversationId].
     */
    override suspend fun sendTeamInviteMessage(
        conversationId: String,
        teamId: String
    ): ChatMessageData =
        send(conversationId, OutgoingMessageContent.TeamInvite(teamId))

    /**
     * Single typed entry point for outgoing messages. The three concrete
     * send* methods above construct their own variant; every variant maps
     * to the same RPC + cache path below.
     */
    suspend fun send(
        conversationId: String,
        content: OutgoingMessageContent
    ): ChatMessageData = withContext(Dispatchers.IO) {
        // Read once so the attempt, success and failure events all carry the same kind tag.
        val kind = content.analyticsKind
        AnalyticsService.logEvent(AnalyticsEvent.MessageSendAttempted, Bundle().apply { putString("kind", kind) })
        val params = when (content) {
            is OutgoingMessageContent.Text -> buildJsonObject {
                put("p_conversation_id", conversationId)
                put("p_body", content.body)
            }
            is OutgoingMessageContent.Video -> buildJsonObject {
                put("p_conversation_id", conversationId)
                // A null caption is sent as JSON null, so p_body is always present.
                put("p_body", content.caption)
                put("p_shared_video_uuid", content.videoUuid)
            }
            is OutgoingMessageContent.TeamInvite -> buildJsonObject {
                put("p_conversation_id", conversationId)
                // Invites carry no body; p_body is still sent explicitly as null.
                put("p_body", JsonNull)
                put("p_team_invite_team_id", content.teamId)
            }
        }
        try {
            val row: Map<String, Any?> = gson.fromJson(
                MyApplication.supabase.postgrest.rpc("send_message", params).data,
                mapType
            )
            val message = ChatMessageData.fromMap(row)
            // Runs only after the RPC returned; a throw here is reported as a send failure.
            cacheOutgoing(message)
            AnalyticsService.logEvent(AnalyticsEvent.MessageSendSucceeded, Bundle().apply { putString("kind", kind) })
            message
        } catch (e: Exception) {
            AnalyticsService.logEvent(AnalyticsEvent.MessageSendFailed, Bundle().apply {
                putString("kind", kind)
                putString("error_type", classifyError(e))
            })
            SentryLogcatAdapter.e(TAG, "Message send failed ($kind): ${e.message}")
            throw e
        }
    }

    // endregion — messages

    // region — invite candidates + participants + shared videos

    /**
     * Teams that can be invited into [conversationId], via the
     * `get_invitable_teams` RPC.
     */
    suspend fun fetchInvitableTeams(conversationId: String): List<Team> =
        withContext(Dispatchers.IO) {
            val result = MyApplication.supabase.postgrest.rpc(
                function = "get_invitable_teams",
                parameters = buildJsonObject { put("p_conversation_id", conversationId) },
            )
            val rows: List<Map<String, Any?>> = gson.fromJson(result.data, listMapType)
            rows.map { Team.fromMap(it) }
        }

    /**
     * Participants of [conversationId], via the
     * `get_conversation_participants` RPC.
     */
    suspend fun fetchParticipants(conversationId: String): List<ChatParticipantData> =
        withContext(Dispatchers.IO) {
            val result = MyApplication.supabase.postgrest.rpc(
                function = "get_conversation_participants",
                parameters = buildJsonObject { put("p_conversation_id", conversationId) },
            )
            val rows: List<Map<String, Any?>> = gson.fromJson(result.data, listMapType)
            rows.map { ChatParticipantData.fromMap(it) }
        }

    /**
     * Videos shared into [conversationId], via the
     * `get_conversation_shared_videos` RPC.
     */
    suspend fun fetchSharedVideos(conversationId: String): List<ConversationSharedVideoData> =
        withContext(Dispatchers.IO) {
            val result = MyApplication.supabase.postgrest.rpc(
                function = "get_conversation_shared_videos",
                parameters = buildJsonObject { put("p_conversation_id", conversationId) },
            )
            val rows: List<Map<String, Any?>> = gson.fromJson(result.data, listMapType)
            rows.map { ConversationSharedVideoData.fromMap(it) }
        }

    /**
     * Fetch a single video's metadata by its uuid. Returns null if the row
     * is not found or the request fails; never throws.
     */
    suspend fun fetchCloudVideoByUuid(videoUuid: String): CloudVideo? =
        withContext(Dispatchers.IO) {
            try {
                val result = MyApplication.supabase.from("videos").select {
                    filter { eq("uuid", videoUuid) }
                    // At most one row; no match yields null from firstOrNull.
                    limit(1)
                }
                val rows: List<Map<String, Any?>> = gson.fromJson(result.data, listMapType)
                rows.firstOrNull()?.let { CloudVideo.fromMap(it) }
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "Failed to fetch cloud video $videoUuid: ${e.message}")
                null
            }
        }

    /**
     * Resolve a cloud `videos.id` to its `uuid`. Returns null when the video
     * isn't found or the request fails.
     */
    suspend fun fetchVideoUuid(cloudId: Int): String? = withContext(Dispatchers.IO) {
        try {
            val result = MyApplication.supabase.from("videos").select(
                Columns.list("uuid")
            ) {
                filter { eq("id", cloudId) }
                limit(1)
            }
            val rows: List<Map<String, Any?>> = gson.fromJson(result.data, listMapType)
            // A row without a uuid, or with a null one, also yields null.
            rows.firstOrNull()?.get("uuid")?.toString()
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Failed to resolve uuid for video $cloudId: ${e.message}")
            null
        }
    }

    // endregion — invite candidates + participants + shared videos

    // region — read state

    /**
     * Mark a conversation read up to "now" by setting the current user's
     * `last_read_at`.
     */
    suspend fun markConversationRead(conversationId: String): PostgrestResult = withContext(Dispatchers.IO) {
        // Reset the cached unread badge before the network call.
        getConversationDao().getById(conversationId)?.let {
            // Runs before the sign-in check and the update, so the local badge clears even if
            // either throws.
            getConversationDao().upsert(it.copy(lastReadAt = Date(), unreadCount = 0))
        }
        val uid = currentUserId
        if (uid.isEmpty()) throw IllegalStateException("You must be signed in to use messages.")
        MyApplication.supabase.from("conversation_participants").update(
            buildJsonObject { put("last_read_at", MessagingDates.format(Date())) }
        ) {
            filter {
                eq("conversation_id", conversationId)
                eq("user_id", uid)
            }
        }
    }

    /**
     * Toggle notification mute for the current user's participant row.
     */
    suspend fun setConversationMuted(conversationId: String, muted: Boolean) = withContext(Dispatchers.IO) {
        val uid = currentUserId
        if (uid.isEmpty()) throw IllegalStateException("You must be signed in to use messages.")
        MyApplication.supabase.from("conversation_participants").update(
            buildJsonObject { put("muted", muted) }
        ) {
            filter {
                eq("conversation_id", conversationId)
                eq("user_id", uid)
            }
        }
        // Mirror the new mute state in the local cache.
        getConversationDao().getById(conversationId)?.let {
            getConversationDao().upsert(it.copy(muted = muted))
        }
    }

    // endregion — read state

    // region — realtime

    /**
     * Subscribe to incoming messages for the current user. Pushes each new
     * row through [onMessage].
     *
     * Returns a token the caller passes to [unsubscribeFromIncomingMessages]
     * for owner-checked teardown, or -1 when there is no session.
     */
    suspend fun subscribeToIncomingMessages(
        onMessage: (ChatMessageData) -> Unit
    ): Long {
        val uid = currentUserId
        if (uid.isEmpty()) {
            SentryLogcatAdapter.e(TAG, "Cannot subscribe to chat realtime without a session")
            // -1 never equals realtimeToken, which is only ever 0 or a counter value of 1 or more.
            return -1L
        }
        return realtimeMutex.withLock {
            // Only one channel exists at a time, so a new subscribe replaces any earlier
            // subscriber's channel and clears its token; that subscriber's later unsubscribe then
            // no-ops instead of killing this new channel.
            teardownChannelLocked()

            // Tokens start at 1 and only grow, so they never collide with 0 (no owner, set by
            // teardown) or -1 (no session).
            realtimeTokenCounter += 1
            val newToken = realtimeTokenCounter

            try {
                val channel = MyApplication.supabase.realtime
                    .channel("chat-messages-$uid")
                // Bound to the public schema's `messages` table.
                val changeFlow = channel.postgresChangeFlow<PostgresAction.Insert>(schema = "public") {
                    table = "messages"
                }
                // Collected in the shared realtimeScope, not the caller's, so the stream survives
                // the calling coroutine; the SupervisorJob keeps one failed collector from
                // cancelling the scope.
                realtimeJob = changeFlow
                    .onEach { event ->
                        try {
                            val rowJson = event.record.toString()
                            val row: Map<String, Any?> = gson.fromJson(rowJson, mapType)
                            val message = ChatMessageData.fromMap(row)
                            // Persist locally, then forward to the consumer.
                            cacheIncoming(message, currentUserId = uid)
                            onMessage(message)
                        } catch (e: Exception) {
                            SentryLogcatAdapter.e(TAG, "Failed to decode realtime chat message: ${e.message}")
                        }
                    }
                    .launchIn(realtimeScope)
                realtimeChannel = channel
                // Change flows are created before subscribe(), since supabase-kt only registers
                // postgres changes that exist when the channel joins.
                channel.subscribe()
                realtimeToken = newToken
                Log.d(TAG, "Subscribed to chat messages realtime for user $uid")
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "Failed to subscribe to chat realtime: ${e.message}")
                teardownChannelLocked()
            }
            // The token is returned even if subscribing threw; realtimeToken then stays 0, so
            // unsubscribing with this token does nothing.
            newToken
        }
    }

    /**
     * Tear down the active incoming-messages channel iff [token] still owns
     * it. A mismatched token no-ops — keeps concurrent subscribers from
     * clobbering each other.
     */
    suspend fun unsubscribeFromIncomingMessages(token: Long) {
        realtimeMutex.withLock {
            // This return leaves the whole function; withLock still releases the mutex on the way
            // out.
            if (token != realtimeToken) return
            teardownChannelLocked()
        }
    }

    /**
     * Caller must hold realtimeMutex. The job is cancelled before the channel is removed so no
     * further events reach onMessage, and the token is cleared even when no channel exists.
     */
    private suspend fun teardownChannelLocked() {
        realtimeJob?.cancel()
        realtimeJob = null
        realtimeToken = 0L
        val channel = realtimeChannel ?: return
        realtimeChannel = null
        try {
            MyApplication.supabase.realtime.removeChannel(channel)
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Failed to remove realtime channel: ${e.message}")
        }
    }

    // endregion — realtime

    // region — local cache writes

    private fun getConversationDao() =
        MyApplication.db.cachedConversationDao()

    private fun getMessageDao() =
        MyApplication.db.cachedChatMessageDao()

    private suspend fun cacheOutgoing(message: ChatMessageData) {
        getMessageDao().upsert(message.toCached())
        // Our own outgoing messages never count as unread.
        bumpConversation(message, incrementUnread = false)
    }

    private suspend fun cacheIncoming(message: ChatMessageData, currentUserId: String) {
        try {
            // Realtime redelivery: only bump unread when the row is
            // genuinely new. A duplicate write is a no-op for the count.
            val wasUnknown = getMessageDao().getById(message.id) == null
            getMessageDao().upsert(message.toCached())
            // Our own sends echoed back by realtime never raise the unread count.
            val isFromSelf = message.senderId == currentUserId
            bumpConversation(
                message,
                incrementUnread = wasUnknown && !isFromSelf
            )
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Failed to cache incoming message: ${e.message}")
        }
    }

    private suspend fun bumpConversation(message: ChatMessageData, incrementUnread: Boolean) {
        // A conversation not yet cached is left alone; the message row itself is already stored.
        val existing = getConversationDao().getById(message.conversationId) ?: return
        // Out-of-order arrival protection: only advance the conversation's
        // last_message_at when the incoming message is at least as recent
        // as the cached one. Otherwise a delayed realtime redelivery would
        // push an older message to the inbox top.
        val shouldAdvance = existing.lastMessageAt == null ||
            !existing.lastMessageAt!!.after(message.createdAt)
        var updated = if (shouldAdvance) {
            existing.copy(
                lastMessageAt = message.createdAt,
                lastMessagePreview = message.previewText,
                lastMessageSenderId = message.senderId,
                updatedAt = message.createdAt
            )
        } else {
            existing
        }
        // Applied whether or not the preview advanced, so a late but new message still counts as
        // unread.
        if (incrementUnread) {
            updated = updated.copy(unreadCount = updated.unreadCount + 1)
        }
        getConversationDao().upsert(updated)
    }

    // endregion — local cache writes

}
