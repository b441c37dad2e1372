package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import com.velnevo.video_analysis_tool.MyApplication
import io.github.jan.supabase.storage.storage
import java.io.File
import kotlin.io.writeBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ProfilePictureRepository {
    /**
     * Resolves a profile picture storage key to a local file path.
     * Returns cached file if present, otherwise downloads from Supabase Storage.
     */
    suspend fun getProfilePicturePath(storageKey: String, context: Context): String? {
        if (storageKey.isEmpty()) return null
        // Strip bucket prefix if present
        var cleanKey = storageKey
        // Keys may arrive with or without the bucket name. Downloads take a path inside the
        // bucket, so "profile-pictures/a/b.jpg" becomes "a/b.jpg".
        if (cleanKey.startsWith("profile-pictures/")) {
            cleanKey = cleanKey.removePrefix("profile-pictures/")
        }
        val profilePicturesDir = File(MyApplication.getRootDir(context), "profile-pictures")
        val localFile = File(profilePicturesDir, cleanKey)
        // A cached file is returned without contacting Storage, so a new picture stored under the
        // same key is not fetched again.
        if (localFile.exists()) return localFile.absolutePath

        return withContext(Dispatchers.IO) {
            try {
                val bytes = MyApplication.supabase.storage.from("profile-pictures").downloadAuthenticated(cleanKey)
                if (!profilePicturesDir.exists()) profilePicturesDir.mkdirs()
                // Keys with subfolders need their parent directories before writing.
                localFile.parentFile?.takeIf { !it.exists() }?.mkdirs()
                // Write to a separate file first so the cached path only ever holds a complete picture.
                val tmpFile = File.createTempFile("profile", ".part", localFile.parentFile)
                try {
                    tmpFile.writeBytes(bytes)
                    if (!tmpFile.renameTo(localFile) && !localFile.exists()) {
                        throw java.io.IOException("Could not move downloaded picture into place")
                    }
                } finally {
                    tmpFile.delete()
                }
                localFile.absolutePath
            } catch (e: Exception) {
                // Any download or write failure yields null, the same as an empty key.
                e.printStackTrace()
                null
            }
        }
    }
}
