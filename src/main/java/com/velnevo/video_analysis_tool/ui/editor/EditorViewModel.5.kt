package com.velnevo.video_analysis_tool.ui.editor

import android.util.Log
import androidx.lifecycle.ViewModel
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.annotations.AnnotationSessionState
import com.velnevo.video_analysis_tool.annotations.AnnotationShapeV2
import com.velnevo.video_analysis_tool.annotations.AnnotationWrite
import com.velnevo.video_analysis_tool.annotations.UnpersistedAnnotationBuffer
import com.velnevo.video_analysis_tool.annotations.mergeAnnotations
import com.velnevo.video_analysis_tool.database.Video
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EditorViewModel : ViewModel() {

    // Drawn annotations that failed to reach storage, or that were parked locally for a
    // video whose stored bundle could not be read.
    private val unpersistedAnnotations = UnpersistedAnnotationBuffer()

    // Owns the annotation load state, including the video uuid once it is resolved.
    private val annotationState: AnnotationSessionState

    /** Writes a batch of annotations and records which videos still hold unsaved shapes. */
    private suspend fun writeAndTrack(
        userId: String?, write: AnnotationWrite
    ): List<AnnotationShapeV2>? = performWrite(userId, write)
        .also { saved ->
            if (saved == null) {
                unpersistedAnnotations.remember(write.videoId, write.shapes)
            } else {
                unpersistedAnnotations.clear(write.videoId)
            }
        }

    /**
     * Handles a merge write whose existing annotations could not be read. Parking the
     * new shapes in the quarantine is what keeps them recoverable; overwriting the
     * bundle would destroy whatever shapes sit on disk but failed to parse.
     * Always returns null, so the write counts as not saved.
     */
    private suspend fun parkUnreadable(userId: String?, write: AnnotationWrite): Nothing? {
        val parked = withContext(Dispatchers.IO) {
            getLocalAnnotations().quarantine(write.videoId, write.shapes)
        }
        if (!parked) {
            Log.e("EditorViewModel", "Could not park annotations for video ${write.videoId}")
        }
        // Without a video uuid or a user there is no cloud copy to write.
        val videoUuid = write.videoUuid ?: return null
        val resolvedUserId = userId ?: return null
        MyApplication.storageRepository.saveAnnotations(resolvedUserId, videoUuid, write.shapes)
        return null
    }

    /**
     * Writes a batch of annotations through the local tier and, when there is a cloud
     * identity, to cloud storage.
     *
     * With [AnnotationWrite.mergeWithExisting] the new shapes are merged into the stored
     * ones. Returns the written shapes only when they reached storage: with a user and a
     * video uuid that means the cloud save, otherwise the local save; null otherwise.
     */
    private suspend fun performWrite(
        userId: String?, write: AnnotationWrite
    ): List<AnnotationShapeV2>? {
        val shapesToWrite = if (write.mergeWithExisting) {
            val stored = withContext(Dispatchers.IO) {
                getLocalAnnotations().load(write.videoId)
            }
            when (stored) {
                // Destructive-write guard: a stored bundle that could not be read is
                // never overwritten. The new shapes are parked in the quarantine instead,
                // and the video still counts as unsaved.
                null -> return parkUnreadable(userId, write)
                else -> mergeAnnotations(stored, write.shapes)
            }
        } else {
            write.shapes
        }
        // Tier one: always persist locally.
        val localSaved = withContext(Dispatchers.IO) {
            getLocalAnnotations().save(write.videoId, shapesToWrite)
        }
        val videoUuid = write.videoUuid
        if (videoUuid == null || userId == null) {
            // No cloud identity: the local tier is the whole persistence story, so a
            // successful local save counts as saved.
            return shapesToWrite.takeIf { localSaved }
        }
        val cloudSaved = MyApplication.storageRepository.saveAnnotations(userId, videoUuid, shapesToWrite)
        if (!cloudSaved) return null
        // The cloud bundle is authoritative again, so the per-video local copy is dropped.
        withContext(Dispatchers.IO) {
            getLocalAnnotations().delete(write.videoId)
        }
        return shapesToWrite
    }

    /**
     * The video's cloud annotation bundle uuid: the value already held by the annotation
     * state, otherwise resolved from a fresh read of the video's local row.
     */
    private suspend fun resolveAnnotationUuid(video: Video): String? =
        annotationState.videoUuid ?: try {
            MyApplication.db.videoDao().findById(video.id)
        } catch (e: Exception) {
            Log.e("EditorViewModel", "Could not re-read video ${video.id}: ${e.message}")
            null
        }?.let { MyApplication.storageRepository.resolveVideoUuid(it) }
}
