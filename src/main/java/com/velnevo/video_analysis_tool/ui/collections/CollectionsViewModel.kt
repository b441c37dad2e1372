/*
 * Builds the data for a collections screen from the app database and tracks per-video downloads.
 * On creation it starts three coroutines: one keeps a live, newest-first list of non-deleted
 * videos with their athlete attached, and two compute, once, the athletes and tags with the most
 * recent videos. Results are exposed as read-only StateFlows backed by private mutable ones.
 * Download state is a map keyed by video id; an entry exists only while that video's download is
 * running.
 */
package com.velnevo.video_analysis_tool.ui.collections

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.utils.VideoUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class CollectionsViewModel : ViewModel() {
    companion object {
        /**
         * Caps the latest-videos, recent-athletes and recent-tags lists; allVideosFlat is not
         * capped.
         */
        private const val RECENT_ITEMS_LIMIT = 10
    }

    private val _latestVideos = MutableStateFlow<List<Video>>(emptyList())
    val latestVideos: StateFlow<List<Video>> = _latestVideos

    private val _recentAthletes = MutableStateFlow<List<AthleteWithCount>>(emptyList())
    val recentAthletes: StateFlow<List<AthleteWithCount>> = _recentAthletes

    private val _recentTags = MutableStateFlow<List<TagWithCount>>(emptyList())
    val recentTags: StateFlow<List<TagWithCount>> = _recentTags

    // Download progress tracking: videoId -> (isDownloading, progress 0-100)
    private val _downloadProgress = MutableStateFlow<Map<Int, CollectionDownloadState>>(emptyMap())
    val downloadProgress: StateFlow<Map<Int, CollectionDownloadState>> = _downloadProgress

    // Flat list of all non-deleted videos, newest first
    private val _allVideosFlat = MutableStateFlow<List<com.velnevo.video_analysis_tool.database.Video>>(emptyList())
    val allVideosFlat: StateFlow<List<com.velnevo.video_analysis_tool.database.Video>> = _allVideosFlat

    init {
        loadData()
    }

    fun downloadSingleVideo(context: Context, video: com.velnevo.video_analysis_tool.database.Video) {
        viewModelScope.launch {
            val state = _downloadProgress.value[video.id]
            // Skips the download if the file is already on disk or this id is already marked as
            // downloading, so a second call during a running download starts nothing new.
            if (VideoUtils.videoFileExists(context, video) || (state?.isDownloading == true)) {
                return@launch
            }

            // The map is replaced rather than mutated so the StateFlow emits a new value; an entry
            // at progress 0 marks the download as started.
            _downloadProgress.value = _downloadProgress.value + (video.id to CollectionDownloadState(true, 0f))

            try {
                MyApplication.storageRepository.downloadVideo(video, context) { progress ->
                    _downloadProgress.value = _downloadProgress.value + (video.id to CollectionDownloadState(true, progress))

                    // Reaching 100 removes the entry in a separate coroutine; the finally below
                    // also removes it, and removing an absent key leaves the map unchanged.
                    if (progress >= 100f) {
                        viewModelScope.launch {
                            _downloadProgress.value = _downloadProgress.value - video.id
                        }
                    }
                }
            } finally {
                // Runs on success, exception or cancellation, so no entry stays stuck with
                // isDownloading set, which would make the check above block every later call for
                // this video.
                _downloadProgress.value = _downloadProgress.value - video.id
            }
        }
    }

    private fun loadData() {
        // Observe latest videos
        viewModelScope.launch {
            // Reruns whenever either the video or the athlete flow emits. Each kept Video gets
            // athleteObj set in place to the first athlete whose cloudUuid is in its
            // cloudAthleteIds, or null if none matches.
            combine(
                MyApplication.db.videoDao().observeAllVideos(),
                MyApplication.db.athleteDao().getData()
            ) { videos, athletes ->
                videos.filter { !it.deleted }
                    .sortedByDescending { it.created }
                    .also { filtered ->
                        // Attach the matching athlete to each video
                        filtered.forEach { video ->
                            video.athleteObj = athletes.firstOrNull { athlete -> video.cloudAthleteIds.contains(athlete.cloudUuid) }
                        }
                    }
            }.collect { videos ->
                _latestVideos.value = videos.take(RECENT_ITEMS_LIMIT)
                // With 25 non-deleted videos, latestVideos gets the newest 10 and allVideosFlat
                // all 25.
                _allVideosFlat.value = videos
            }
        }

        // Load recent athletes (one-shot)
        viewModelScope.launch {
            // Computed once at start-up, so later database changes do not update recentAthletes.
            val athletes = MyApplication.db.athleteDao().getAll()
            val allVideos = MyApplication.db.videoDao().getAll().filter { !it.deleted }

            val athletesWithData = athletes.map { athlete ->
                val videos = allVideos.filter { video ->
                    video.athleteId == athlete.id || video.cloudAthleteIds.contains(athlete.cloudUuid ?: "")
                }.sortedByDescending { it.created }
                // lastVideoDate is the newest matching video's time in epoch millis, or 0 when
                // none match; athletes with no videos are then dropped and the rest ordered newest
                // first.
                AthleteWithCount(
                    athlete = athlete,
                    videoCount = videos.size,
                    lastVideoThumbnail = videos.firstOrNull()?.thumbnailPath ?: "",
                    lastVideoDate = videos.firstOrNull()?.created?.time ?: 0L
                )
            }.filter { it.videoCount > 0 }
                .sortedByDescending { it.lastVideoDate }
                .take(RECENT_ITEMS_LIMIT)

            _recentAthletes.value = athletesWithData
        }

        // Load recent tags (one-shot)
        viewModelScope.launch {
            val tags = MyApplication.db.tagDao().getAll()
            val allVideos = MyApplication.db.videoDao().getAll().filter { !it.deleted }

            val tagsWithData = tags.map { tag ->
                val videos = allVideos.filter { video -> video.tags.contains(tag.name) }
                    .sortedByDescending { it.created }
                TagWithCount(
                    tag = tag,
                    videoCount = videos.size,
                    lastVideoThumbnail = videos.firstOrNull()?.thumbnailPath ?: "",
                    lastVideoDate = videos.firstOrNull()?.created?.time ?: 0L
                )
            }.filter { it.videoCount > 0 }
                .sortedByDescending { it.lastVideoDate }
                .take(RECENT_ITEMS_LIMIT)

            _recentTags.value = tagsWithData
        }
    }
}
