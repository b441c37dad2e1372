/*
 * Writes one video's annotation shapes to the annotations bucket, keyed by user id and video uuid
 * through the repository's path helper.
 */
package com.velnevo.video_analysis_tool.supabase

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.annotations.AnnotationDocumentV2
import com.velnevo.video_analysis_tool.annotations.AnnotationShapeV2

import io.github.jan.supabase.storage.storage
import io.sentry.android.core.SentryLogcatAdapter

/**
 * Serialize [shapes] to JSON and upload to the annotations bucket. If the list is empty
 * we delete the existing object instead. Returns `true` on success.
 */
internal class SaveAnnotations(
    private val shapes: List<AnnotationShapeV2>,
    private val repository: StorageRepository,
    private val userId: String,
    private val videoUuid: String,
) {
    suspend fun run(): Boolean {
        if (shapes.isEmpty()) {
            // The delete result is returned as is, outside the try block below.
            return repository.deleteAnnotations(userId, videoUuid)
        }
        return try {
            val doc = AnnotationDocumentV2(shapes = shapes)
            // Uses the repository's shared Json instance, so encoding settings live in one place.
            val bytes = StorageRepository.annotationJson
                .encodeToString(AnnotationDocumentV2.serializer(), doc)
                .toByteArray(Charsets.UTF_8)

            MyApplication.supabase.storage.from("annotations")
                .upload(repository.annotationPath(userId, videoUuid), bytes) { upsert = true }
            true
        } catch (e: Exception) {
            SentryLogcatAdapter.e("StorageRepository", "Failed to save annotations for $videoUuid: ${e.message}")
            false
        }
    }
}
