/*
 * Returns share rows the user created, or an empty list on error.
 */
package com.velnevo.video_analysis_tool.supabase

private suspend fun fetchSharedByVideos(repository: StorageRepository, currentUserId: String) = repository.getSharedByVideos(currentUserId)
