package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import androidx.core.net.toUri
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Tag
import com.velnevo.video_analysis_tool.database.Video
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.storage.storage
import java.io.File
import java.io.InputStream
import java.net.URL
import java.util.Calendar
import java.util.Date

class StorageRepository {    
    fun getThumbnailFileName(video: Video): String {
        // Derived from the id, e.g. id 42 gives "thumbnail_42.png". Upload and URL lookup both
        // rely on this name.
        return "thumbnail_${video.id}.png"
    }

    suspend fun uploadThumbnail(video: Video, thumbnailPath: String, supabase: SupabaseClient) {
        val file = File(thumbnailPath)
        val fileName = getThumbnailFileName(video)

        supabase.storage.from("thumbnails") // Bucket name
            .upload(path = fileName, data = file.readBytes()){
                // An existing object with the same name is replaced.
                upsert = true
            }
    }

    fun getThumbnailDownloadUrl(video: Video, supabase: SupabaseClient): String {
        val fileName = getThumbnailFileName(video)
        val downloadUrl = supabase.storage.from("thumbnails").publicUrl(fileName)
        println(downloadUrl)
        return downloadUrl
    }

    fun getVideoFileName(video: Video): String {
        return "${video.id}.mp4"
    }

    fun getVideoDownloadUrl(video: Video, supabase: SupabaseClient): String {
        val fileName = getVideoFileName(video)
        val downloadUrl = supabase.storage.from("videos").publicUrl(fileName)
        println(downloadUrl)
        return downloadUrl
    }

    suspend fun uploadVideo(videoPath: String, supabaseClient: SupabaseClient, context: Context, video: Video) {
        try {
            val fileInputStream: InputStream?
            if (videoPath.startsWith("content://")) {
                fileInputStream = context.contentResolver.openInputStream(videoPath.toUri())
            }
            else{
                fileInputStream = File(videoPath).inputStream()
            }

            // This throws if the content resolver returned no stream.
            val byteArray = fileInputStream!!.readBytes()
            fileInputStream.close()
            val maxFileSize = 0.1 // in GB
            // The limit of 0.1 GB is about 107,374,182 bytes (0.1 × 1,073,741,824). The whole file
            // is already in memory when this is checked.
            val fileSizeInGB = byteArray.size / (1024.0 * 1024.0 * 1024.0) // Convert bytes to GB
            require(fileSizeInGB <= maxFileSize) { "File size exceeds the maximum limit of 2GB" }

            val fileName = getVideoFileName(video)
            val downloadUrl = supabaseClient.storage.from("videos").upload(path = fileName, data = byteArray){
                upsert = true
            }
            // Only the passed Video is changed here. Nothing is written to the database.
            if (downloadUrl.isNotEmpty()){
                println(downloadUrl.path)
                println(downloadUrl.id)
                video.cloudId = downloadUrl.id
                video.videoUploaded = true
            }
        } catch (e: Exception) {
            // The error is rethrown so callers still see the failure.
            e.printStackTrace()
            throw e
        }
    }

    suspend fun getTotalVideoSizeInGB(): Double {
        val videoDao = MyApplication.db.videoDao()
        val videos = videoDao.getAllNotDeleted()
        var totalSize = 0L

        for (video in videos) {
            totalSize += video.fileSize
        }

        // 1024³ bytes, e.g. 536,870,912 bytes gives 0.5.
        val bytesInDecimalGB = 1073741824.0
        return totalSize / bytesInDecimalGB
    }

    suspend fun getSharedVideos(userId: String): List<CloudSharedVideo> {
        try{
            val query = MyApplication.supabase.from("shared_videos").select {
                filter {
                    eq("shared_with_user_id", userId)
                }
            }
            println(query.data)
            val result = convertStringToCloudSharedVideos(query.data)
            println(result)
            return result
        }
        catch (e: Exception){
            // Failures fall through to an empty list, which looks the same as having no shares.
            e.printStackTrace()
        }
        return emptyList()
    }

    suspend fun getSharedByVideos(userId: String): List<CloudSharedVideo> {
        try{
            val query = MyApplication.supabase.from("shared_videos").select {
                filter {
                    eq("shared_by_user_id", userId)
                }
            }
            println("Shared by videos: ${query.data}")
            val result = convertStringToCloudSharedVideos(query.data)
            return result
        }
        catch(e: Exception){
            e.printStackTrace()
        }
        return emptyList()
    }

    fun convertStringToCloudSharedVideos(data: String): List<CloudSharedVideo> {
        // A TypeToken keeps the generic list type for Gson. Numbers inside the maps are parsed as
        // Double.
        val type = object : TypeToken<List<Map<String, Any>>>() {}.type
        // parse the JSON array into a list of maps
        val map = Gson().fromJson<List<Map<String, Any>>>(data, type)
        val list =  map.map {
            CloudSharedVideo.fromMap(it)
        }
        return list
    }

    suspend fun syncTags(tags: List<String>) {
        val existingTags = MyApplication.db.tagDao().getAll()
        // keep only tags that are not stored yet
        val newTags = tags.filter { tag ->
            !existingTags.any{ it.name == tag }
        }.map{
            Tag(null, it)
        }
        val existingTagsSet = newTags.toSet()
        if (existingTagsSet.isEmpty()){
            return
        }
        MyApplication.db.tagDao().insertAll(existingTagsSet.toList())
    }

    /**
     * A local copy may be removed only once the video has a cloud id and is marked uploaded, and
     * then either always when clearCache is set or when it was last viewed before the cutoff.
     */
    companion object{
        /** May we (can we?) remove this video's local files? */
        internal fun mayRemoveLocalCopy(video: Video, olderThan: Date, clearCache: Boolean) =
            video.cloudId != null
                    && video.videoUploaded
                    && (clearCache || video.lastViewed.before(olderThan))

        /** The resumable upload endpoint of the storage service. */
        fun resumableEndpoint(supabase: SupabaseClient) =
            URL(supabase.storage.resolveUrl("upload/resumable"))
    }

    suspend fun cleanUpVideos(context: Context, daysToKeep: Int, clearCache: Boolean = false) {
        var daysToKeep = daysToKeep
        // Zero falls back to a 14-day window.
        if(daysToKeep == 0){
            daysToKeep = 14
        }
        // A value of 1000 means keep local files forever, unless clearCache asks for removal
        // anyway.
        if(daysToKeep == 1000 && !clearCache){
            return
        }
        val videoDao = MyApplication.db.videoDao()
        val videos = videoDao.getAll()
        for (video in videos) {
            val calendar = Calendar.getInstance()
            // Cutoff is now minus daysToKeep, e.g. 14 days back from today.
            calendar.add(Calendar.DAY_OF_YEAR, -daysToKeep)
            val daysAgo = calendar.time

            if (mayRemoveLocalCopy(video, daysAgo, clearCache)) {
                val videoDir = File(MyApplication.getRootDir(context), "/video")
                // Only the last segment of videoPath is kept, so the file is always looked for in
                // the app's video directory. The database row is left in place.
                val videoFileName = video.videoPath.substringAfterLast("/")
                val videoFile = File(videoDir, videoFileName)
                if (videoFile.exists()) {
                    println("deleting ${video.videoPath}")
                    videoFile.delete()
                }
            }
        }
    }
}
