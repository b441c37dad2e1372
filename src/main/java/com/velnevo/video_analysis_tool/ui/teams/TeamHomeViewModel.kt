/*
 * Holds a team home screen's state in one StateFlow and fills it from the team and messaging
 * repositories. initialize stores the team id once, shows any cached team, then runs load, which
 * reload also runs. load refreshes the team, members, activity and, when the team has a
 * conversation, its shared videos, writing each result into the state as it arrives. openTeamChat
 * hands a conversation id to a callback, and resolveLocalVideo turns a shared cloud video into a
 * local database row. Each fetch catches its own failure, so one failed step doesn't stop the
 * later ones.
 */
package com.velnevo.video_analysis_tool.ui.teams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.supabase.MessagingRepository
import com.velnevo.video_analysis_tool.supabase.TeamRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TeamHomeViewModel : ViewModel() {

    private val repository = TeamRepository()

    private val messagingRepository = MessagingRepository()

    /**
     * Every change goes through update with copy, so coroutines from load and openTeamChat each
     * replace only the fields they name.
     */
    private val _uiState = MutableStateFlow(TeamHomeUiState())
    val uiState: StateFlow<TeamHomeUiState> = _uiState.asStateFlow()

    /**
     * Set only by initialize; load returns at once while it is null, so reload before initialize
     * does nothing.
     */
    private var teamId: String? = null
    private var initialized = false

    /**
     * Loads the screen for [teamId]. Safe to call repeatedly (e.g. on
     * recomposition) — only the first call actually initializes.
     */
    fun initialize(teamId: String) {
        if (initialized) return
        initialized = true
        this.teamId = teamId
        viewModelScope.launch {
            // Paint immediately from cache when we've seen this team before.
            repository.cachedTeam(teamId)?.let { cached ->
                _uiState.update { it.copy(team = cached) }
            }
            load()
        }
    }

    /** Re-fetches everything. */
    fun reload() {
        // Each call launches its own coroutine; it is not merged with a load still running.
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        val id = teamId ?: return
        _uiState.update {
            // Videos show as loading only when the team already in state has a conversation id, so
            // a first load with no cached team starts with this false.
            it.copy(isLoadingActivity = true, isLoadingVideos = it.team?.conversationId != null)
        }

        // Falls back to the team already on screen if the refresh fails.
        val freshTeam = runCatching {
            repository.fetchTeams().firstOrNull { it.id == id }
        }.getOrNull() ?: _uiState.value.team

        _uiState.update { it.copy(team = freshTeam) }

        // Members are keyed by userId for sharerName; on failure the previous map stays.
        runCatching { repository.fetchMembers(id) }.getOrNull()?.let { members ->
            _uiState.update { it.copy(membersById = members.associateBy { m -> m.userId }) }
        }

        // A failed activity fetch only clears the spinner, leaving any earlier activity on screen.
        try {
            val activity = repository.fetchActivity(id)
            _uiState.update { it.copy(activity = activity, isLoadingActivity = false) }
        } catch (e: Exception) {
            _uiState.update { it.copy(isLoadingActivity = false) }
        }

        val conversationId = freshTeam?.conversationId
        // Without a conversation there are no shared videos to fetch, so the spinner is cleared
        // and load ends here.
        if (conversationId == null) {
            _uiState.update { it.copy(isLoadingVideos = false) }
            return
        }

        try {
            val videos = messagingRepository.fetchSharedVideos(conversationId)
            _uiState.update { it.copy(sharedVideos = videos, isLoadingVideos = false) }
        } catch (e: Exception) {
            _uiState.update { it.copy(isLoadingVideos = false) }
        }
    }

    fun selectTab(tab: TeamFeedTab) {
        _uiState.update { it.copy(selectedTab = tab) }
    }

    /**
     * Opens (or creates) the team's conversation and passes its id to
     * [onReady], together with [autoShowVideoPicker].
     */
    fun openTeamChat(
        autoShowVideoPicker: Boolean,
        onReady: (conversationId: String, autoShowVideoPicker: Boolean) -> Unit
    ) {
        // Does nothing until a team is in state.
        val team = _uiState.value.team ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isOpeningChat = true) }
            try {
                // A cached conversation is reused when the team has a conversation id; with no id,
                // or on a cache miss, getOrCreateTeamConversation is called with the team id.
                val conversation = team.conversationId
                    ?.let { messagingRepository.cachedConversation(it) }
                    ?: messagingRepository.getOrCreateTeamConversation(team.id)
                _uiState.update { it.copy(isOpeningChat = false) }
                // onReady runs inside the coroutine after the flag is cleared, and is not called
                // when an exception is caught.
                onReady(conversation.id, autoShowVideoPicker)
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isOpeningChat = false,
                        errorMessage = "Couldn't open the team chat. Check your connection."
                    )
                }
            }
        }
    }

    /**
     * Returns "Someone" when userId has no loaded member.
     */
    fun sharerName(userId: String): String {
        val member = _uiState.value.membersById[userId]
        return member?.name ?: "Someone"
    }

    private fun getCurrentUserId(): String =
        MyApplication.userRepository.currentUser?.userID ?: ""

    /**
     * Finds the local copy of a shared cloud video, creating a local record
     * when none exists yet. Returns null if the video can't be resolved.
     */
    suspend fun resolveLocalVideo(videoUuid: String): Video? = withContext(Dispatchers.IO) {
        try {
            // Null comes back when the cloud lookup finds nothing, the record has no id, or any
            // step throws.
            val cloudVideo = messagingRepository.fetchCloudVideoByUuid(videoUuid) ?: return@withContext null
            val cloudId = cloudVideo.id ?: return@withContext null
            val db = MyApplication.db
            // An existing row with the same cloudId is returned as is, so repeated calls don't
            // insert duplicates.
            db.videoDao().findByCloudId(cloudId)?.let { return@withContext it }

            // Fields the cloud record lacks get fixed defaults: empty thumbnail path and
            // resolution, frame rate 30, athleteId -1 when absent; shared is true when the owner
            // differs from the signed-in user.
            val newVideo = Video(
                title = cloudVideo.title,
                videoPath = cloudVideo.videoPath,
                thumbnailPath = "",
                created = parseCloudDate(cloudVideo.createdAt),
                resolution = "",
                frameRate = 30,
                tags = cloudVideo.tags?.toMutableList() ?: mutableListOf(),
                athleteId = cloudVideo.athleteId ?: -1,
                cloudAthleteIds = cloudVideo.cloudAthleteIds.toMutableList(),
                cloudId = cloudId,
                updatedAt = parseCloudDate(cloudVideo.updatedAt),
                lastViewed = Date(),
                fileSize = cloudVideo.fileSize,
                deleted = cloudVideo.deleted,
                videoUrl = cloudVideo.videoUrl,
                thumbnailUrl = cloudVideo.thumbnailUrl,
                shared = cloudVideo.userId != getCurrentUserId(),
                ownerUserId = cloudVideo.userId,
                videoUploaded = cloudVideo.videoUploaded
            )
            // The row is read back by its generated id so the caller gets what was stored.
            val newId = db.videoDao().insert(newVideo).toInt()
            db.videoDao().findById(newId)
        } catch (e: Exception) {
            null
        }
    }

    private fun parseCloudDate(value: String): Date {
        // Formats are tried in order and the first that parses wins; if none parse, the current
        // time is used. Fractional seconds beyond milliseconds are dropped first, since the
        // pattern reads every fraction digit as a count of milliseconds.
        val normalized = value.replace(Regex("(\\.\\d{3})\\d+"), "$1")
        for (format in listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss"
        )) {
            try {
                // The last pattern has no offset, so such strings are read in SimpleDateFormat's
                // default time zone.
                return SimpleDateFormat(format, Locale.getDefault()).parse(normalized)!!
            } catch (e: Exception) { }
        }
        return Date()
    }

    fun dismissError() {
        // errorMessage is set only by openTeamChat on failure.
        _uiState.update { it.copy(errorMessage = null) }
    }
}
