package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import android.util.Log
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import java.io.File

private suspend fun deleteStaleVideos(existingVideos: List<Video>, cloudVideos: List<CloudVideo>, sharedVideoIds: Set<Int>, context: Context) {
    existingVideos.forEach { video ->
        video.cloudId?.let {
            val cloudVideo = cloudVideos.find { cloudVideo -> cloudVideo.id == it }
            val isShared = it in sharedVideoIds || video.shared

            // Removes a local video if the cloud marks it deleted (even if shared), or if it is
            // missing from the cloud and not shared. Videos without a cloudId are never touched.
            if (cloudVideo == null && !isShared || cloudVideo?.deleted == true) {
                val videoFile = File(MyApplication.getRootDir(context), video.videoPath)
                if (videoFile.exists()) {
                    videoFile.delete()
                }
                MyApplication.db.videoDao().delete(video)
                Log.d("SyncManager", "Deleted video with ID: ${video.id} (cloudId: ${video.cloudId})")
            }
        }
    }
}
