package com.velnevo.video_analysis_tool.annotations

/** Shapes whose save failed, kept in memory per video id until a later save or session recovers them. */
class UnpersistedAnnotationBuffer {
    private val buffered = HashMap<Int, List<AnnotationShapeV2>>()

    @Synchronized
    fun remember(videoId: Int, shapes: List<AnnotationShapeV2>) {
        buffered[videoId] = shapes
    }

    @Synchronized
    fun clear(videoId: Int) {
        buffered.remove(videoId)
    }

    /** The shapes held for [videoId], empty when none; they stay held until [clear]. */
    @Synchronized
    fun recover(videoId: Int): List<AnnotationShapeV2> = buffered[videoId] ?: emptyList()

    companion object {
        /** One buffer for the process, so a later editor recovers what an earlier one could not save. */
        val shared = UnpersistedAnnotationBuffer()
    }
}
