/*
 * Stores new tag names, then downloads missing thumbnails for videos outside the given,
 * deduplicated id list.
 */
package com.velnevo.video_analysis_tool.supabase

import android.content.Context

private suspend fun syncTagsAndThumbnails(repository: StorageRepository, allTags: Set<String>, newOrUpdatedVideos: List<Int>, context: Context) {
    repository.syncTags(allTags.toList())
    val uniqueIds = newOrUpdatedVideos.toSet().toList()
    repository.syncRemainingThumbnails(context, uniqueIds)
}
