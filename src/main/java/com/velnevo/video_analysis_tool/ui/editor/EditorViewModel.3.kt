package com.velnevo.video_analysis_tool.ui.editor

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.services.AnalyticsService
import com.velnevo.video_analysis_tool.utils.VoiceOverManager
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditorViewModel : ViewModel() {

    private var videoPath: String? = null
    private var videoId: Int = 0

    private var voiceOverManager: VoiceOverManager? = null

    private var frameTimelineJob: Job? = null


    fun initializeVideo(videoId: Int, videoPath: String?, context: Context) {
        Log.d("EditorViewModel", "initializeVideo called with videoId: $videoId, videoPath: $videoPath")
        // Check if we're already initialized with the same video
        if (_uiState.value.video != null && _uiState.value.video?.id == videoId && !_uiState.value.isLoading) {
            // Even when the reload is skipped, the ids and the VoiceOverManager are refreshed with
            // the context passed in.
            Log.d("EditorViewModel", "Video already loaded, skipping re-initialization")
            this.videoId = videoId
            this.videoPath = videoPath
            this.voiceOverManager = VoiceOverManager(context)
            return
        }

        this.videoId = videoId
        this.videoPath = videoPath
        // Cancelling the old indexing job and clearing position and timeline first stops the
        // previous video's timeline from showing while the new one loads.
        frameTimelineJob?.cancel()
        _uiState.value = _uiState.value.copy(currentPosition = 0L, frameTimeline = null)
        voiceOverManager = VoiceOverManager(context)

        viewModelScope.launch {
            try {
                _uiState.value = _uiState.value.copy(isLoading = true)
                
                val video = when {
                    // An id of 0 means no id, so the path lookup is used only then; a non-zero id
                    // wins over the path.
                    videoId != 0 -> {
                        Log.d("EditorViewModel", "Loading video by ID: $videoId")
                        MyApplication.db.videoDao().findById(videoId)
                    }
                    videoPath?.isNotEmpty() == true -> {
                        Log.d("EditorViewModel", "Loading video by path: $videoPath")
                        MyApplication.db.videoDao().findByPath(videoPath)
                    }
                    else -> {
                        SentryLogcatAdapter.w("EditorViewModel", "No video ID or path provided")
                        null
                    }
                }

                if (video != null) {
                    Log.d("EditorViewModel", "Video found: ${video.title}, path: ${video.videoPath}")
                    // Update last viewed
                    video.lastViewed = Date()
                    // lastViewed is saved before the UI state is built, so a later failure still
                    // keeps the update.
                    MyApplication.db.videoDao().update(video)

                    // Load athlete and tags
                    val athlete = if (video.cloudAthleteIds.isEmpty()) {
                        Log.d("EditorViewModel", "No athlete associated with video")
                        null
                    } else {
                        Log.d("EditorViewModel", "Loading athlete for cloudId: ${video.cloudAthleteIds[0]}")
                        // Only the first cloud athlete id is looked up.
                        MyApplication.db.athleteDao().getByCloudId(video.cloudAthleteIds[0])
                    }
                    val tags = if (video.tags.isEmpty()) {
                        emptyList()
                    } else {
                        // Tag names with no stored tag are dropped rather than failing the load.
                        video.tags.mapNotNull { MyApplication.db.tagDao().getByName(it) }
                    }

                    // Check if video file exists
                    val exists = if (video.videoPath.isNotEmpty()) {
                        val videoFile = File(MyApplication.getRootDir(context), video.videoPath)
                        val fileExists = videoFile.exists()
                        Log.d("EditorViewModel", "Video file exists: $fileExists at ${videoFile.absolutePath}")
                        fileExists
                    } else {
                        SentryLogcatAdapter.w("EditorViewModel", "Video has empty path")
                        false
                    }
                    // A frame rate of zero or below falls back to 30, so 0 becomes 30f and 60
                    // becomes 60f.
                    val frameRateValue = video.frameRate.takeIf { it > 0 }?.toFloat() ?: 30f

                    // Update UI state
                    _uiState.value = _uiState.value.copy(
                        video = video,
                        athlete = athlete,
                        tags = tags,
                        isLoading = false,
                        error = if (!exists && video.cloudId == null) "Video file not found" else null,
                        frameRate = frameRateValue
                    )

                    // Frames are indexed only for a local file. A missing file with a cloudId
                    // shows no error here, and the download dialog below is offered instead.
                    if (exists) {
                        // Index frames for the timeline slider
                        indexFrames(
                            File(MyApplication.getRootDir(context), video.videoPath),
                            video.id
                        )
                    }

                    // Track analytics for video open
                    AnalyticsService.trackAnalysisOpened(
                        videoId = video.id.toString(),
                        cloudId = video.cloudUuid
                    )

                    Log.d("EditorViewModel", "Video loaded successfully, UI state updated")

                    // Load drawing settings
                    loadDrawingSettings()

                    // Start annotation session
                    startAnnotationSession(video)

                    // If video file doesn't exist locally but exists in cloud, show download dialog
                    if (!exists && (video.cloudId != null || video.videoUrl.isNotEmpty())) {
                        Log.d("EditorViewModel", "Video file not found locally, showing download dialog")
                        _uiState.value = _uiState.value.copy(
                            showDownloadDialog = true
                        )
                    }

                } else {
                    SentryLogcatAdapter.e("EditorViewModel", "Video not found in database")
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = "Video not found"
                    )
                }
            } catch (e: Exception) {
                // Any failure clears isLoading so the screen does not stay on the loading state.
                SentryLogcatAdapter.e("EditorViewModel", "Error loading video", e)
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = e.message ?: "Unknown error occurred"
                )
            }
        }
    }

    private fun indexFrames(file: File, forVideoId: Int) {
        // Only one indexing job runs at a time; a newer request cancels the earlier build.
        frameTimelineJob?.cancel()
        frameTimelineJob = viewModelScope.launch {
            val timeline = withContext(Dispatchers.IO) {
                MyApplication.frameIndexRepository.buildTimeline(file)
            }
            // A null timeline leaves frameTimeline as null, as cleared when loading began.
            if (timeline == null) return@launch
            val current = _uiState.value.video
            // The video may have been switched while the timeline was being built, so a result for
            // any other video id is dropped.
            if (current?.id != forVideoId) return@launch
            _uiState.value = _uiState.value.copy(frameTimeline = timeline)
        }
    }

}
