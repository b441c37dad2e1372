/*
 * Returns share rows naming the user as recipient, or empty on error.
 */
package com.velnevo.video_analysis_tool.supabase

private suspend fun fetchSharedVideos(repository: StorageRepository, currentUserId: String) = repository.getSharedVideos(currentUserId)
