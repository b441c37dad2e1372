package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import android.util.Log

/**
 * Run thumbnail sync for a single batch of video ids.
 */
internal class SyncBatchThumbnails(
    private val batchIndex: Int,
    private val repository: StorageRepository,
    private val context: Context,
    private val batchVideoIds: List<Int>,
) {
    suspend fun run() {
        // batchIndex is zero-based; the log shows it counting from one.
        Log.d("SyncManager", "Processing thumbnails for batch ${batchIndex + 1}")
        repository.syncThumbnailsForVideos(context, batchVideoIds)
    }
}
