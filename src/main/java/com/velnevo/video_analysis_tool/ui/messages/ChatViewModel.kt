package com.velnevo.video_analysis_tool.ui.messages

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.supabase.ChatConversation
import com.velnevo.video_analysis_tool.supabase.ChatMessageData
import com.velnevo.video_analysis_tool.supabase.ConversationSharedVideoData
import com.velnevo.video_analysis_tool.supabase.DefaultInvitableTeamsSource
import com.velnevo.video_analysis_tool.supabase.InvitableTeamsLoader
import com.velnevo.video_analysis_tool.supabase.MessagingRepository
import com.velnevo.video_analysis_tool.supabase.NotificationsRepository
import com.velnevo.video_analysis_tool.supabase.TeamInviteMessageSender
import com.velnevo.video_analysis_tool.supabase.resolveFailedInviteSend
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Drives a single chat thread: load/send text and video messages, paginate
 * older history, and show shared videos.
 */
class ChatViewModel(
    private val invitableTeamsLoader: InvitableTeamsLoader =
        InvitableTeamsLoader(DefaultInvitableTeamsSource()),
    // Defaults to the real repository, like the loader above.
    private val inviteSender: TeamInviteMessageSender = MessagingRepository(),
) : ViewModel() {
    companion object {
        /** Sentinel conversation id used by the UI when the user taps
         * "New Message". When this id is observed with a real `otherUserId`,
         * the ViewModel creates or fetches the direct conversation in the
         * background so the chat state has a real conversation to bind to. */
        const val NEW_CONVERSATION_ID = "new"
    }

    internal val repository = MessagingRepository()
    private val notificationsRepository = NotificationsRepository()

    internal val _uiState = MutableStateFlow(ChatUiState())
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    private val realtime = IncomingMessagesSubscription(repository)
    private var hasLoaded = false

    /** Once a fetch returns no older messages we stop asking for older history. */
    private var canLoadOlder = true

    val currentUserId: String
        get() = MyApplication.userRepository.currentUser?.userID.orEmpty()

    /** Which side of the thread a message renders on. */
    fun isMine(message: ChatMessageData): Boolean = message.senderId == currentUserId

    /** Resolved display name for a sender, from the conversation's
     * participant roster with the direct conversation's title as fallback. */
    fun senderName(userId: String): String {
        val state = _uiState.value
        // A roster entry takes priority. The conversation title is used only for the other user in
        // a direct chat.
        state.participants[userId]?.let { return it.name }
        val conversation = state.conversation
        if (conversation != null && !conversation.isTeam && userId == conversation.otherUserId) {
            return conversation.title
        }
        return "Unknown"
    }

    /** Profile-image cloud key for a message's sender, when resolvable. */
    fun senderAvatarKey(message: ChatMessageData): String {
        val state = _uiState.value
        state.participants[message.senderId]?.profilePicture?.let { return it }
        val conversation = state.conversation
        // Team chats have no shared avatar, so a sender missing from the roster gets an empty key.
        return if (conversation != null && !conversation.isTeam && message.senderId == conversation.otherUserId) (conversation.avatarUrl ?: "") else ""
    }

    // --- Bootstrap --------------------------------------------------------

    /**
     * Resolve the target conversation (an existing one by id, or — for the
     * "New Message" flow — the direct conversation with [otherUserId]) and
     * load it. Shows cached history immediately, then reconciles with the
     * cloud. Idempotent: repeat calls are ignored, so screen re-entry
     * doesn't re-fetch.
     */
    fun initialize(conversationId: String?, otherUserId: String?, fallbackTitle: String?) {
        // The flag is set before any work and never cleared, so even a failed resolution is not
        // retried by a later call on this ViewModel.
        if (hasLoaded) return
        hasLoaded = true
        _uiState.update { it.copy(headerTitle = fallbackTitle ?: "", isLoading = true) }

        viewModelScope.launch {
            val conversation = resolveConversation(conversationId, otherUserId)
            if (conversation == null) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "Couldn't open the conversation. Check your connection.",
                    )
                }
                return@launch
            }
            _uiState.update {
                it.copy(
                    conversation = conversation,
                    headerTitle = conversation.title,
                    headerSubtitle = if (conversation.isTeam) {
                        "Team chat \u00b7 ${conversation.participantCount} members"
                    } else {
                        // Direct chats keep their current subtitle here. loadDirectSubtitle may
                        // replace it just after.
                        it.headerSubtitle
                    },
                    headerAvatarKey = conversation.avatarUrl ?: "",
                )
            }
            // loadDirectSubtitle is awaited before history loads. The next two calls launch their
            // own coroutines and don't block.
            loadDirectSubtitle(conversation)
            loadShareableVideos()
            loadInvitableTeams(conversation)

            // Offline-first: paint cached history first so the screen is
            // never blank.
            val cached = runCatching { repository.cachedMessages(conversation.id) }.getOrDefault(emptyList())
            // The spinner stays on only when the cache was empty. A non-empty cache is shown at
            // once with no loading state.
            _uiState.update { it.copy(messages = cached.sortedBy { m -> m.createdAt }, isLoading = cached.isEmpty()) }

            try {
                val fetched = repository.fetchMessages(conversation.id)
                merge(fetched)
                _uiState.update { it.copy(errorMessage = null) }
            } catch (e: Exception) {
                // With cached messages on screen, a failed fetch is only logged. The error shows
                // only when there is nothing to display.
                if (_uiState.value.messages.isEmpty()) {
                    _uiState.update {
                        it.copy(errorMessage = "Couldn't load messages. Check your connection.")
                    }
                }
                println("Message load failed: ${e.message}")
            }
            _uiState.update { it.copy(isLoading = false) }

            // Shared videos are loaded after the message fetch, so their fallback can derive
            // entries from the full loaded history.
            loadParticipants(conversation.id)
            loadSharedVideos()

            markRead()
        }
    }

    private suspend fun resolveConversation(
        conversationId: String?,
        otherUserId: String?,
    ): ChatConversation? {
        return try {
            // The "new" sentinel is treated like a missing id, so the direct conversation with
            // otherUserId is resolved instead.
            if (conversationId != null && conversationId != NEW_CONVERSATION_ID) {
                // The local cache is tried first. The full conversation list is fetched only on a
                // cache miss.
                repository.cachedConversation(conversationId)
                    ?: repository.fetchConversations().firstOrNull { it.id == conversationId }
            } else if (otherUserId != null) {
                repository.getOrCreateDirectConversation(otherUserId)
            } else {
                null
            }
        } catch (e: Exception) {
            println("Failed to resolve conversation: ${e.message}")
            null
        }
    }

    /** Label the direct header with the cached Athlete roster. */
    private suspend fun loadDirectSubtitle(conversation: ChatConversation) {
        if (conversation.isTeam) return
        val otherUserId = conversation.otherUserId ?: return
        try {
            val athleteDao = MyApplication.db.athleteDao()
            val athlete = athleteDao.getAll().firstOrNull { it.userId == otherUserId } ?: return
            // Empty parts are dropped: sport "Soccer" with team "" gives "Soccer", and both set
            // gives "Soccer · Varsity". When both are empty the existing subtitle stays.
            val subtitle = listOf(athlete.sport, athlete.team)
                .filter { it.isNotEmpty() }
                .joinToString(" · ")
            if (subtitle.isNotEmpty()) {
                _uiState.update { it.copy(headerSubtitle = subtitle) }
            }
        } catch (e: Exception) {
            println("Failed to load chat subtitle: ${e.message}")
        }
    }

    // --- Participants -------------------------------------------------------

    private fun loadParticipants(conversationId: String) {
        viewModelScope.launch {
            try {
                val participants = repository.fetchParticipants(conversationId)
                _uiState.update { it.copy(participants = participants.associateBy { p -> p.userId }) }
            } catch (e: Exception) {
                println("Participants load failed: ${e.message}")
            }
        }
    }

    // --- Shared videos -------------------------------------------------------

    /** Load the videos shared in this conversation, newest first. When the
     * shared-video query fails it falls back to the video messages already
     * loaded in the chat, one entry per video. */
    fun loadSharedVideos() {
        val conversation = _uiState.value.conversation ?: return
        viewModelScope.launch {
            try {
                val shared = repository.fetchSharedVideos(conversation.id)
                _uiState.update { it.copy(sharedVideos = shared.sortedByDescending { v -> v.sharedAt }) }
            } catch (e: Exception) {
                println("Shared videos load failed, deriving from chat cache: ${e.message}")
                // Messages are ascending, so distinctBy keeps each video's earliest share. Deleted
                // messages are excluded, and the list is then ordered newest first.
                val derived = _uiState.value.messages
                    .filter { !it.deleted && it.isVideo && it.videoUuid != null }
                    .map {
                        ConversationSharedVideoData(
                            it.videoUuid!!,
                            it.videoTitle,
                            it.videoThumbnailUrl,
                            it.senderId,
                            it.createdAt,
                        )
                    }
                    .distinctBy { it.videoUuid }
                    .sortedByDescending { it.sharedAt }
                _uiState.update { it.copy(sharedVideos = derived) }
            }
        }
    }

    // --- Shareable videos ----------------------------------------------------

    /** Load local, cloud-backed videos that aren't marked shared, newest
     * first, as candidates to send into the chat. */
    private fun loadShareableVideos() {
        viewModelScope.launch {
            try {
                val local = MyApplication.db.videoDao().getAllNotDeleted()
                    .filter { it.cloudId != null && !it.shared }
                    .sortedByDescending { it.created }
                _uiState.update { it.copy(shareableVideos = local) }
            } catch (e: Exception) {
                println("Failed to load shareable videos: ${e.message}")
            }
        }
    }

    // --- Invite to team -------------------------------------------------------

    /** Load the teams that can be invited into this conversation through
     * [InvitableTeamsLoader]. Only loaded for direct chats. */
    private fun loadInvitableTeams(conversation: ChatConversation) {
        // Team conversations never get the invite list, and isLoadingInvitableTeams stays false
        // for them.
        if (!conversation.type.equals("DIRECT", ignoreCase = true)) return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingInvitableTeams = true) }
            val result = invitableTeamsLoader.load(conversation.id)
            _uiState.update {
                it.copy(
                    invitableTeams = result.teams,
                    isLoadingInvitableTeams = false,
                    invitableTeamsFromCache = result.isFromCache,
                )
            }
        }
    }

    // --- Older messages (pagination) ----------------------------------------

    fun loadOlderMessages() {
        val conversation = _uiState.value.conversation ?: return
        // Messages are kept sorted ascending by createdAt, so the first one is the oldest. A
        // thread with no messages never paginates.
        val oldest = _uiState.value.messages.firstOrNull() ?: return
        // isLoadingOlder is set before the coroutine starts, so a second call made meanwhile is
        // rejected here.
        if (_uiState.value.isLoadingOlder || !canLoadOlder) return

        _uiState.update { it.copy(isLoadingOlder = true) }
        viewModelScope.launch {
            try {
                val older = repository.fetchMessages(conversation.id, before = oldest.createdAtRaw)
                if (older.isEmpty()) {
                    // Once an empty page comes back, older history is never requested again by
                    // this ViewModel. A thrown fetch leaves canLoadOlder unchanged, so a later
                    // call can retry.
                    canLoadOlder = false
                } else {
                    merge(older)
                }
            } catch (e: Exception) {
                println("Older messages load failed: ${e.message}")
            }
            _uiState.update { it.copy(isLoadingOlder = false) }
        }
    }

    private fun merge(fetched: List<ChatMessageData>) {
        _uiState.update { state ->
            val byId = (state.messages + fetched).associateBy { it.id }
            state.copy(messages = byId.values.sortedBy { it.createdAt })
        }
    }

    /** Insert a single message without duplicating one already present
     * (guards the send-vs-realtime race). */
    internal fun append(message: ChatMessageData) {
        _uiState.update { state ->
            if (state.messages.any { it.id == message.id }) {
                state
            } else {
                // The list is re-sorted, so a message with an older createdAt still lands in time
                // order.
                state.copy(messages = (state.messages + message).sortedBy { it.createdAt })
            }
        }
    }

    // --- Sending -------------------------------------------------------------

    fun sendText(body: String, onSent: () -> Unit = {}) {
        val conversation = _uiState.value.conversation ?: return
        val trimmed = body.trim()
        // Whitespace-only input is not sent. The isSending check is shared by text, video and
        // invite sends, so only one send runs at a time.
        if (trimmed.isEmpty() || _uiState.value.isSending) return

        // [onSent] fires only on SUCCESS so the UI can clear its draft. On a
        // failed send the draft is left intact so the user can edit and retry
        // instead of retyping the whole message.
        _uiState.update { it.copy(isSending = true) }
        viewModelScope.launch {
            try {
                val message = repository.sendTextMessage(conversation.id, trimmed)
                append(message)
                _uiState.update { it.copy(errorMessage = null) }
                onSent()
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(errorMessage = "Message didn't send. Check your connection.")
                }
            }
            // Runs after both success and failure, so the send gate always reopens.
            _uiState.update { it.copy(isSending = false) }
        }
    }

    /** Send a local video into this conversation as a video message. */
    fun sendVideo(video: Video) {
        val conversation = _uiState.value.conversation ?: return
        if (_uiState.value.isSending) return

        _uiState.update { it.copy(isSending = true) }
        viewModelScope.launch { sendVideoToConversation(video, conversation) }
    }

    /** Send an invite for the selected team into this conversation. */
    fun sendTeamInvite(teamId: String) {
        val conversation = _uiState.value.conversation ?: return
        if (_uiState.value.isSending) return

        // The name is read before launching, because a failed send can replace invitableTeams.
        // "this team" is used when the id is not in the list.
        val teamName = _uiState.value.invitableTeams.firstOrNull { it.id == teamId }?.name ?: "this team"
        _uiState.update { it.copy(isSending = true) }
        viewModelScope.launch {
            try {
                val message = inviteSender.sendTeamInviteMessage(conversation.id, teamId)
                append(message)
                _uiState.update { it.copy(errorMessage = null) }
            } catch (e: Exception) {
                // The resolution decides the error message and which teams
                // stay on offer.
                val resolution = resolveFailedInviteSend(
                    e, teamId, teamName, _uiState.value.invitableTeams,
                )
                _uiState.update {
                    it.copy(
                        invitableTeams = resolution.remainingTeams,
                        errorMessage = resolution.message,
                    )
                }
            }
            _uiState.update { it.copy(isSending = false) }
        }
    }

    fun dismissError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    // --- Read state -----------------------------------------------------------

    /** Mark the thread read and clear its cached unread count. Called on
     * initial load and when a new message from someone else lands while the
     * thread is open. Failures are ignored: a missed read receipt must never
     * disturb the conversation. */
    fun markRead() {
        val conversation = _uiState.value.conversation ?: return
        viewModelScope.launch {
            // Each call is wrapped separately, so a failure in one does not skip the other.
            runCatching { repository.markConversationRead(conversation.id) }
            // Also mark this conversation's notifications read.
            runCatching { notificationsRepository.markConversationNotificationsAsRead(conversation.id) }
            // The local unread count is zeroed even when both calls above failed.
            _uiState.update { it.copy(conversation = it.conversation?.copy(unreadCount = 0)) }
        }
    }

    // --- Video resolution -----------------------------------------------------

    /** Resolve a shared/received video to a local Video. When it isn't on
     * this device yet, a local row referencing the cloud copy is inserted.
     *
     * Returns null when the video can't be resolved. */
    suspend fun resolveLocalVideo(videoUuid: String): Video? = withContext(Dispatchers.IO) {
        try {
            // Returns null when there is no cloud record, or when that record has no id.
            val cloud = repository.fetchCloudVideoByUuid(videoUuid) ?: return@withContext null
            val cloudId = cloud.id ?: return@withContext null

            // Already on this device — use it.
            val videoDao = MyApplication.db.videoDao()
            // An existing row with this cloudId is reused, so repeated opens don't insert
            // duplicate rows.
            videoDao.findByCloudId(cloudId)?.let { return@withContext it }

            // Not local yet — store a row that references the cloud copy.
            val newVideo = Video(
                title = cloud.title,
                videoPath = cloud.videoPath,
                thumbnailPath = "",
                created = parseCloudDate(cloud.createdAt),
                resolution = "",
                frameRate = 30,
                tags = cloud.tags?.toMutableList() ?: mutableListOf(),
                athleteId = cloud.athleteId ?: -1,
                cloudAthleteIds = cloud.cloudAthleteIds.toMutableList(),
                cloudId = cloudId,
                updatedAt = parseCloudDate(cloud.updatedAt),
                lastViewed = Date(),
                fileSize = cloud.fileSize,
                deleted = cloud.deleted,
                videoUrl = cloud.videoUrl,
                thumbnailUrl = cloud.thumbnailUrl,
                shared = cloud.userId != currentUserId,
                ownerUserId = cloud.userId,
                videoUploaded = cloud.videoUploaded,
            )
            // insert returns the new row id as a Long. The row is read back to return the stored
            // Video.
            val newId = videoDao.insert(newVideo).toInt()
            videoDao.findById(newId)
        } catch (e: Exception) {
            println("Failed to resolve video $videoUuid: ${e.message}")
            null
        }
    }

    private fun parseCloudDate(value: String): Date {
        // Fractions longer than milliseconds are cut to three digits before parsing.
        val normalized = value.replace(Regex("(\\.\\d{3})\\d+"), "\$1")
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
        )
        // Patterns are tried in order and the first successful parse wins. A value no pattern
        // accepts becomes the current time rather than failing the resolve.
        for (pattern in patterns) {
            try {
                return SimpleDateFormat(pattern, Locale.getDefault()).parse(normalized)!!
            } catch (e: Exception) {
                // try next pattern
            }
        }
        return Date()
    }

    // --- Realtime -------------------------------------------------------------

    fun subscribeToRealtime() = realtime.start(viewModelScope) { message -> handleIncoming(message) }

    override fun onCleared() {
        // viewModelScope is already cancelled here, so the unsubscribe runs in a scope of its own.
        realtime.stop(CoroutineScope(Dispatchers.Main))
        super.onCleared()
    }

    fun unsubscribeFromRealtime() = realtime.stop(viewModelScope)

    private fun handleIncoming(message: ChatMessageData) {
        val conversation = _uiState.value.conversation ?: return
        if (message.conversationId != conversation.id) return
        // Checked before append, because after append the message is always present. This lets
        // markRead fire only for a message not yet seen, and never for the sender's own messages.
        val isNew = _uiState.value.messages.none { it.id == message.id }
        append(message)
        // Someone else wrote while this thread is open — count it as read now.
        if (isNew && !isMine(message)) markRead()
    }
}
