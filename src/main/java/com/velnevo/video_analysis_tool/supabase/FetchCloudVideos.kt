/*
 * Delegates to StorageRepository for the user's non-deleted cloud videos.
 */
package com.velnevo.video_analysis_tool.supabase

private suspend fun fetchCloudVideos(repository: StorageRepository, currentUserId: String) = repository.getAllCloudVideos(currentUserId)
