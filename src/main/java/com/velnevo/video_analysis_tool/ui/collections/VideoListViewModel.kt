package com.velnevo.video_analysis_tool.ui.collections

import android.app.Activity
import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.utils.ExportUtils
import com.velnevo.video_analysis_tool.utils.VideoUtils
import kotlinx.coroutines.launch

/**
 * ViewModel for managing the state and operations of the video list.
 *
 * This class manages the selection state of videos, shares videos and sends videos to athletes.
 */
class VideoListViewModel : ViewModel() {
    // LiveData for selection mode and selected videos
    private val _isSelectionMode = MutableLiveData(false)
    private val _selectedVideos = MutableLiveData<Set<Video>>(emptySet())

    fun sendVideosToAthletes(videos: List<Video>, athletes: List<Athlete>) {
        viewModelScope.launch {
            // Makes one shareVideo call per video and athlete pair.
            videos.forEach { video ->
                athletes.forEach { athlete ->
                    MyApplication.storageRepository.shareVideo(video, setOf(athlete))
                }
            }

            _selectedVideos.value = emptySet()
            _isSelectionMode.value = false
        }
    }

    fun shareVideos(videos: List<Video>, context: Context) {
        viewModelScope.launch {
            val notDownloadedVideos = videos.filter { video -> !VideoUtils.videoFileExists(context, video) }
            val downloadedVideos = videos.filter { video -> VideoUtils.videoFileExists(context, video) }.toMutableList()

            // Equals videos.size. Example: 3 videos with 1 already on disk starts the list at 1,
            // and sharing fires when the third is added.
            val goalVideoQuantity = notDownloadedVideos.size + downloadedVideos.size

            for (video in notDownloadedVideos) {
                MyApplication.storageRepository.downloadVideo(video, context) { progress ->
                    if (progress == 100F) {
                        // viewModelScope runs on the main thread, so additions from separate
                        // download callbacks happen one at a time.
                        viewModelScope.launch {
                            // Reread the path from the database row once the download reports 100
                            // percent.
                            video.videoPath = MyApplication.db.videoDao().findById(video.id).videoPath

                            downloadedVideos.add(video)
                            // Share once every missing video has been downloaded
                            if (downloadedVideos.size == goalVideoQuantity) {
                                // context must be an Activity, or this cast throws.
                                ExportUtils.shareVideo(context as Activity,
                                    downloadedVideos.map { it.videoPath }
                                )
                            }
                        }
                    }
                }
            }

            // Shares here only when nothing needs downloading; otherwise the download callback
            // shares. An empty list shares nothing.
            if (downloadedVideos.isNotEmpty()  && notDownloadedVideos.isEmpty()) {
                ExportUtils.shareVideo(context as Activity,
                    downloadedVideos.map { it.videoPath }
                )
            }
        }
    }
}
