package com.velnevo.video_analysis_tool.ui.compare

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.utils.VideoSorting
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CompareViewModel() : ViewModel() {

    private var primaryTimelineJob: kotlinx.coroutines.Job? = null
    private var secondaryTimelineJob: kotlinx.coroutines.Job? = null

    private fun indexFrames(video: Video, isPrimary: Boolean, context: Context) {
        // Only one timeline load runs per slot, so a slower earlier load cannot overwrite the
        // result of a later selection. The other slot's job is left running.
        if (isPrimary) primaryTimelineJob?.cancel() else secondaryTimelineJob?.cancel()
        
        // Clear current timeline in UI
        _uiState.value = if (isPrimary) {
            // The old timeline is cleared before loading, so the new video is never shown with the
            // previous video's frames. An empty path returns after this, leaving the slot's
            // timeline null.
            _uiState.value.copy(primaryTimeline = null)
        } else {
            _uiState.value.copy(secondaryTimeline = null)
        }
        
        if (video.videoPath.isEmpty()) return
        
        // Use the application context for the background work
        @Suppress("NAME_SHADOWING")
        val context = context.applicationContext
        
        val job = viewModelScope.launch {
            val timeline = withContext(Dispatchers.IO) {
                loadTimeline(context, video)
            }
            
            // A null result leaves the timeline cleared.
            if (timeline != null) {
                // Only apply the timeline if the selected video is still the same
                val currentId = if (isPrimary) _uiState.value.primaryVideo?.id else _uiState.value.secondaryVideo?.id
                // The selection may have changed while the timeline loaded, so a result for a
                // video no longer in this slot is dropped rather than shown against the new one.
                if (currentId == video.id) {
                    _uiState.value = if (isPrimary) {
                        _uiState.value.copy(primaryTimeline = timeline)
                    } else {
                        _uiState.value.copy(secondaryTimeline = timeline)
                    }
                }
            }
        }
        // The job is stored after launch so the next call for this slot can cancel it.
        if (isPrimary) primaryTimelineJob = job else secondaryTimelineJob = job
    }

    private fun updateVideoAvailability(video: Video, context: Context) {
        viewModelScope.launch {
            checkAvailability(video, context, this@CompareViewModel)
        }
    }


    fun enterChangeVideoMode() {
        android.util.Log.d("CompareViewModel", "Entering change video mode")
        _uiState.value = _uiState.value.copy(
                isCompareVideosMode = true
        )
    }

    fun toggleFlip(isPrimary: Boolean) {
        _uiState.value =
                if (isPrimary) {
                    _uiState.value.copy(
                            isPrimaryFlipped = !_uiState.value.isPrimaryFlipped
                    )
                } else {
                    _uiState.value.copy(
                            isSecondaryFlipped = !_uiState.value.isSecondaryFlipped
                    )
                }
    }

    fun exitChangeVideoMode() {
        android.util.Log.d("CompareViewModel", "Exiting change video mode")
        _uiState.value = _uiState.value.copy(
                isCompareVideosMode = false
        )
    }

    fun showVideoSelection() {
        android.util.Log.d("CompareViewModel", "showVideoSelection called")
        _uiState.value = _uiState.value.copy(
                showPrimaryVideoSelection = true,
                showSecondaryVideoSelection = true,
                isLoadingVideos = true,
                isCompareVideosMode = false,
        )
        loadAvailableVideos()
    }

    fun showVideoSelectionForPrimary() {
        android.util.Log.d("CompareViewModel", "showVideoSelectionForPrimary called")
        _uiState.value = _uiState.value.copy(
                showPrimaryVideoSelection = true,
                showSecondaryVideoSelection = true,
                isLoadingVideos = true,
                isCompareVideosMode = false,
                isSelectingForPrimary = true,
        )
        loadAvailableVideos()
    }

    fun showVideoSelectionForSecondary() {
        android.util.Log.d("CompareViewModel", "showVideoSelectionForSecondary called")
        _uiState.value = _uiState.value.copy(
                showPrimaryVideoSelection = true,
                showSecondaryVideoSelection = true,
                isLoadingVideos = true,
                isCompareVideosMode = false,
                isSelectingForPrimary = false,
        )
        loadAvailableVideos()
    }

    fun hideVideoSelection() {
        _uiState.value = _uiState.value.copy(
                showPrimaryVideoSelection = false,
                showSecondaryVideoSelection = false,
        )
    }

    /**
     * Loads available videos for comparison selection.
     * Fetches all videos from the database and groups them by date.
     */
    private fun loadAvailableVideos() {
        android.util.Log.d("CompareViewModel", "loadAvailableVideos started")

        viewModelScope.launch {
            try {
                // Start loading
                _uiState.value = _uiState.value.copy(
                        isLoadingVideos = true
                )

                // The database read runs on the IO dispatcher; the state updates around it run
                // back on the view model's scope.
                val videos = withContext(Dispatchers.IO) { fetchVideos() }

                android.util.Log.d(
                        "CompareViewModel",
                        "Fetched ${videos.size} videos from database"
                )

                // Group videos by date
                val groupedVideos = groupVideosByDate(videos)

                // Update state with available videos
                _uiState.value = _uiState.value.copy(
                        isLoadingVideos = false,
                        errorMessage = null,
                        availableVideos = videos,
                        filteredVideos = videos,
                        groupedAvailableVideos = groupedVideos,
                        filteredGroupedAvailableVideos = groupedVideos
                )
                android.util.Log.d(
                        "CompareViewModel",
                        "Successfully loaded ${videos.size} available videos"
                )
            } catch (exception: Exception) {
                SentryLogcatAdapter.e("CompareViewModel", "Error loading videos", exception)
                // On failure the previous video lists stay as they were. Only the loading flag and
                // the error message change.
                _uiState.value = _uiState.value.copy(
                        isLoadingVideos = false,
                        errorMessage = "Failed to load videos: ${exception.message}"
                )
            }
        }
    }

    /**
     * Filters available videos based on search query.
     * Searches title and tags.
     */
    fun searchVideos(query: String) {
        _uiState.value = _uiState.value.copy(searchQuery = query)

        // A blank query, including only spaces, shows every available video.
        val filteredVideos = if (query.isBlank()) {
            _uiState.value.availableVideos
        } else {
            // Filtering always starts from the full list, not the last filtered list, so a shorter
            // or broader query can bring earlier matches back.
            _uiState.value.availableVideos.filter { video ->
                video.title.contains(query, ignoreCase = true) ||
                        video.tags.any { tag -> tag.contains(query, ignoreCase = true) }
            }
        }

        // Group filtered videos by date
        val groupedVideos = groupVideosByDate(filteredVideos)

        // Update filtered lists
        _uiState.value = _uiState.value.copy(
                filteredVideos = filteredVideos,
                filteredGroupedAvailableVideos = groupedVideos
        )
    }


    /** Groups videos according to the current sort option */
    private fun groupVideosByDate(videos: List<Video>): Map<String, List<Video>> {
        // The grouping follows the current sort option in state, so it may not be by date.
        return VideoSorting.applySortOption(_uiState.value.sortOption, videos)
    }

}
