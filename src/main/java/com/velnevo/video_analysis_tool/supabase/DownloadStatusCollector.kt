/*
 * Turns storage download status events for one video into progress callbacks and database updates.
 * Progress events pass on percentages below 100. On success, a non-empty file has its path
 * recorded and an analytics event logged, while an empty or missing file is deleted and the
 * download is retried from the video's URL. A good download then gets a thumbnail, from the
 * bucket, the thumbnail URL or local generation, before the callback gets 100. The owner id is
 * read through a shared reference only at success, so it can be set after construction.
 */
package com.velnevo.video_analysis_tool.supabase

import android.content.Context

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.utils.ThumbnailUtils

import io.github.jan.supabase.storage.DownloadStatus

import java.io.File

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class DownloadStatusCollector(
    private val callback: (Float) -> Unit,
    private val videoFile: File,
    private val video: Video,
    private val fileName: String,
    private val repository: StorageRepository,
    private val context: Context,
    private val ownerUserId: Ref.ObjectRef<String>,
) : FlowCollector<DownloadStatus> {
    override suspend fun emit(status: DownloadStatus) {
        when (status) {
            DownloadStatus.Success -> {
                // A zero-length file counts as a failed download even when Success is reported.
                if (videoFile.exists() && videoFile.length() > 0) {
                    println("Downloaded successfully")
                    MyApplication.db.videoDao().updateVideoPath(video.id, "/video/$fileName")
                    MyApplication.logAnalyticsEvent(AnalyticsEvent.CloudVideoDownloaded)
                } else {
                    println("Download Failed - file empty or missing, falling back to URL")

                    if (videoFile.exists())
                        videoFile.delete()

                    // With an empty URL nothing is retried and the callback never receives 100.
                    if (video.videoUrl.isNotEmpty())
                        repository.downloadVideoFromUrl(video, context, callback)

                    return
                }

                val thumbnailFile = File(video.thumbnailPath)

                // An existing thumbnail file ends the work at once, with no lookup or database
                // write.
                if (thumbnailFile.exists()) {
                    callback(100f)
                    return
                }

                // Try the stored thumbnail first, then the thumbnail URL, then generate one locally
                val thumbFileName = ThumbnailUtils().getFileNameWithoutExtension(video.videoPath) + ".webp"
                var thumbnailPath = repository.downloadThumbnail(thumbFileName, context, ownerUserId.element)

                // An empty string means the step found nothing. The URL is tried only after the
                // bucket fails, and generation and upload only after the URL fails.
                if (thumbnailPath == "" && video.thumbnailUrl != "") {
                    println("downloadThumbFromUrl")
                    thumbnailPath = repository.downloadThumbFromUrl(context, video.thumbnailUrl, thumbFileName)

                    if (thumbnailPath == "") {
                        thumbnailPath = ThumbnailUtils().generateVideoThumbnail("/video/$fileName", context)!!
                        repository.uploadThumbnail(video)
                    }
                }

                if (thumbnailPath != "")
                    MyApplication.db.videoDao().updateThumbnailPath(video.id, thumbnailPath)

                callback(100f)
            }
            is DownloadStatus.Progress -> {
                // For example, 512 of 2048 bytes gives 25. A computed 100 is held back so that
                // only the success branch reports completion.
                val progress = (status.totalBytesReceived.toFloat() / status.contentLength) * 100

                if (progress < 100f)
                    callback(progress)
            }
            else -> {}
        }
    }
}
