/*
 * Lists the user's cloud videos deleted within the last 30 days, lets the user recover one, and
 * fills in thumbnails in the background. Loading fetches the deleted videos on the IO dispatcher
 * and maps each to a DeletedVideoItem. It then drops expired entries, sorts the newest deletion
 * first, publishes the list, and starts one download per missing thumbnail. Each download patches
 * its item in place by cloudId. Recovery works in two steps: showRecoverSheet stores the selected
 * video, and recoverVideo acts on that stored selection. All state lives in one MutableStateFlow
 * that is changed only through update.
 */
package com.velnevo.video_analysis_tool.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.supabase.CloudVideo
import com.velnevo.video_analysis_tool.utils.ThumbnailUtils
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeletedVideosViewModel : ViewModel() {

    /**
     * update applies each change atomically, so the parallel thumbnail coroutines and the recover
     * flow cannot overwrite each other's edits.
     */
    private val _uiState = MutableStateFlow(DeletedVideosUiState())
    val uiState: StateFlow<DeletedVideosUiState> = _uiState.asStateFlow()

    init {
        loadDeletedVideos()
    }

    fun loadDeletedVideos() {
        // Without a signed-in user nothing is fetched and isLoading is left as it was.
        val userId = MyApplication.userRepository.currentUser?.userID ?: return

        _uiState.update { it.copy(isLoading = true) }

        viewModelScope.launch(Dispatchers.IO) {
            val deletedVideos = try {
                MyApplication.storageRepository.getDeletedCloudVideos(userId)
            } catch (e: Exception) {
                SentryLogcatAdapter.e("DeletedVideosViewModel", "Could not load deleted videos", e)
                // On failure only the loading flag is cleared; any previously shown list stays.
                _uiState.update { it.copy(isLoading = false) }
                return@launch
            }

            // mapNotNull drops videos whose timestamp cannot be parsed or whose id is null. The
            // daysLeft filter keeps 29 days since deletion (1 left) and drops 30 days (0 left).
            val items = deletedVideos.mapNotNull { mapToDeletedVideoItem(it) }
                .filter { it.daysLeft > 0 } // Only show recoverable videos
                .sortedByDescending { it.deletedAt }

            // The list is published before any thumbnail download so entries appear immediately.
            _uiState.update { it.copy(isLoading = false, videos = items) }

            // Download thumbnails asynchronously
            items.forEach { item ->
                if (item.localThumbnailPath.isEmpty()) {
                    // Child coroutines of the outer launch, one per item without a cached
                    // thumbnail; they run and finish independently.
                    launch(Dispatchers.IO) {
                        val path = downloadThumbnailForVideo(item)
                        if (path.isNotEmpty()) {
                            // The match is done against the current state rather than the captured
                            // list, so if recoverVideo has already removed the video, the patch
                            // finds nothing and changes nothing.
                            _uiState.update { state ->
                                state.copy(
                                    videos = state.videos.map { v ->
                                        if (v.cloudId == item.cloudId) v.copy(localThumbnailPath = path) else v
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    fun showRecoverSheet(video: DeletedVideoItem) {
        _uiState.update {
            it.copy(
                showRecoverSheet = true,
                selectedVideo = video
            )
        }
    }

    fun dismissRecoverSheet() {
        _uiState.update {
            it.copy(
                showRecoverSheet = false,
                selectedVideo = null
            )
        }
    }

    fun recoverVideo() {
        // Acts only after showRecoverSheet has set a selection; otherwise it returns without doing
        // anything.
        val video = _uiState.value.selectedVideo ?: return

        _uiState.update { it.copy(isRecovering = true) }

        viewModelScope.launch(Dispatchers.IO) {
            val success = MyApplication.storageRepository.recoverCloudVideo(video.cloudId)

            _uiState.update {
                // On success the video is removed from the local list instead of reloading it from
                // the repository.
                if (success) {
                    it.copy(
                        videos = it.videos.filter { v -> v.cloudId != video.cloudId },
                        showRecoverSheet = false,
                        selectedVideo = null,
                        isRecovering = false,
                        snackbarMessage = "\"${video.title.ifEmpty { "Untitled" }}\" recovered successfully"
                    )
                } else {
                    it.copy(
                        showRecoverSheet = false,
                        selectedVideo = null,
                        isRecovering = false,
                        snackbarMessage = "Failed to recover video"
                    )
                }
            }
        }
    }

    fun dismissSnackbar() {
        _uiState.update { it.copy(snackbarMessage = null) }
    }

    /**
     * Returns an absolute file path, or an empty string on any failure. The file name comes from
     * videoPath, falling back to thumbnailUrl. An existing .webp in the thumbnail folder is
     * reused; otherwise the thumbnail is downloaded from storage.
     */
    private suspend fun downloadThumbnailForVideo(item: DeletedVideoItem): String {
        return try {
            val context = MyApplication.instance

            val cloudPath = item.videoPath.ifEmpty { item.thumbnailUrl }
            val fileName = ThumbnailUtils().getFileNameWithoutExtension(cloudPath)
            if (fileName.isNullOrEmpty()) return ""

            val webpFileName = "$fileName.webp"
            val destinationDir = File(MyApplication.getRootDir(context), "thumbnail")
            val existingFile = File(destinationDir, webpFileName)

            if (existingFile.exists()) return existingFile.absolutePath

            val path = MyApplication.storageRepository.downloadThumbnail(webpFileName, context, item.userId)

            // When the storage download gives an empty path and a thumbnail URL exists, the result
            // of the URL download is returned instead.
            if (path.isEmpty() && item.thumbnailUrl.isNotEmpty()) {
                MyApplication.storageRepository.downloadThumbFromUrl(context, item.thumbnailUrl, webpFileName)
            } else {
                path
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("DeletedVideosVM", "Error downloading thumbnail for ${item.cloudId}: ${e.message}")
            ""
        }
    }

    /**
     * Returns null when updatedAt cannot be parsed or the cloud id is null; updatedAt is treated
     * as the deletion time.
     */
    private fun mapToDeletedVideoItem(cloudVideo: CloudVideo): DeletedVideoItem? {
        val updatedAt = parseDate(cloudVideo.updatedAt) ?: return null

        val diff = Date().time - updatedAt.time
        // toDays truncates, so 2.5 days since deletion counts as 2 and gives 28 days left.
        val daysSinceDeletion = TimeUnit.MILLISECONDS.toDays(diff).toInt()
        val remainingDays = 30 - daysSinceDeletion

        // Check for already-cached thumbnail
        val localPath = try {
            // Uses the same naming and folder as downloadThumbnailForVideo; both must change
            // together or cached thumbnails will be missed.
            val context = MyApplication.instance
            val cloudPath = cloudVideo.videoPath.ifEmpty { cloudVideo.thumbnailUrl }
            val fileName = ThumbnailUtils().getFileNameWithoutExtension(cloudPath)
            if (!fileName.isNullOrEmpty()) {
                val webpFileName = "$fileName.webp"
                val destinationDir = File(MyApplication.getRootDir(context), "thumbnail")
                val existingFile = File(destinationDir, webpFileName)
                if (existingFile.exists()) existingFile.absolutePath else ""
            } else ""
        } catch (e: Exception) { "" }

        return DeletedVideoItem(
            cloudId = cloudVideo.id ?: return null,
            title = cloudVideo.title,
            thumbnailUrl = cloudVideo.thumbnailUrl,
            videoPath = cloudVideo.videoPath,
            userId = cloudVideo.userId,
            localThumbnailPath = localPath,
            deletedAt = updatedAt,
            daysLeft = remainingDays,
            relativeDeletedTime = formatRelativeTime(updatedAt)
        )
    }

    private fun formatRelativeTime(date: Date): String {
        val now = Calendar.getInstance()
        val cal = Calendar.getInstance().apply { time = date }
        // Counts whole 24-hour periods, not calendar days, so something deleted 23 hours ago
        // yesterday evening shows "today". Anything 7 or more days ago uses the locale's
        // month-and-day format.
        val diffInDays = TimeUnit.MILLISECONDS.toDays(now.timeInMillis - cal.timeInMillis).toInt()
        return when {
            diffInDays == 0 -> "today"
            diffInDays == 1 -> "1d ago"
            diffInDays < 7 -> "${diffInDays}d ago"
            else -> SimpleDateFormat("MMM d", Locale.getDefault()).format(date)
        }
    }

    private fun parseDate(dateString: String): Date? {
        // Formats are tried in order and the first successful parse wins. The last format has no
        // offset, so it reads the time in the device's default time zone.
        val formats = listOf(
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        )

        // Fraction digits beyond milliseconds are dropped, since SimpleDateFormat reads them all as milliseconds.
        val normalized = dateString.replace(Regex("(\\.\\d{3})\\d+"), "$1")

        for (format in formats) {
            try {
                // Throws ParseException when the start of the string does not fit this pattern;
                // the loop then tries the next format.
                return format.parse(normalized)
            } catch (e: ParseException) {
                continue
            }
        }
        // No format matched, which makes mapToDeletedVideoItem skip this video.
        return null
    }
}
