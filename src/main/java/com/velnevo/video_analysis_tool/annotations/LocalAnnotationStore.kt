package com.velnevo.video_analysis_tool.annotations

import java.io.File

/**
 * The device's copy of each video's annotations: one JSON document per video id in [directory].
 * [load] gives an empty list when nothing is stored and null only when the stored file can't be read.
 */
class LocalAnnotationStore(private val directory: File) {

    private val json = kotlinx.serialization.json.Json { ignoreUnknownKeys = true }

    private fun fileFor(videoId: Int) = File(directory, "$videoId.json")

    @Synchronized
    fun load(videoId: Int): List<AnnotationShapeV2>? {
        val file = fileFor(videoId)
        if (!file.exists()) return emptyList()
        return try {
            json.decodeFromString(AnnotationDocumentV2.serializer(), file.readText()).shapes
        } catch (e: Exception) {
            null
        }
    }

    /** Replaces the stored set; written to a temporary file first so a failed write leaves the old one. */
    @Synchronized
    fun save(videoId: Int, shapes: List<AnnotationShapeV2>): Boolean = try {
        directory.mkdirs()
        val tmp = File(directory, "$videoId.json.tmp")
        tmp.writeText(json.encodeToString(AnnotationDocumentV2.serializer(), AnnotationDocumentV2(shapes = shapes)))
        tmp.renameTo(fileFor(videoId)) || run { tmp.delete(); false }
    } catch (e: Exception) {
        false
    }

    @Synchronized
    fun delete(videoId: Int) {
        fileFor(videoId).delete()
    }

    /**
     * Parks [shapes] beside an unreadable stored file, which is left as it is, so neither is lost.
     */
    @Synchronized
    fun quarantine(videoId: Int, shapes: List<AnnotationShapeV2>): Boolean = try {
        directory.mkdirs()
        File(directory, "$videoId.quarantine.${System.currentTimeMillis()}.json")
            .writeText(json.encodeToString(AnnotationDocumentV2.serializer(), AnnotationDocumentV2(shapes = shapes)))
        true
    } catch (e: Exception) {
        false
    }
}
