/*
 * Exercises LocalAnnotationStore on a fresh temporary directory per test. An empty store loads an
 * empty list. Saved shapes are read back and delete clears them. A file that fails to parse loads
 * as null, and quarantine then writes a second 8.-prefixed file while leaving the unreadable one
 * byte for byte as it was.
 */
package com.velnevo.video_analysis_tool.annotations

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class LocalAnnotationStoreTest {
    @get:Rule val folder = TemporaryFolder()

    private val shape = AnnotationShapeV2(
        id = "a", tool = AnnotationTool.LINE, color = "#FFFF0000", strokeWidth = 3.0,
        start = AnnotationPoint(0.1, 0.2), end = AnnotationPoint(0.3, 0.4), referenceTime = 1500.0,
    )

    @Test
    fun savedShapesLoadBackAndAnUnreadableFileIsQuarantinedNotOverwritten() {
        val dir = File(folder.root, "annotations")
        val store = LocalAnnotationStore(dir)
        assertEquals(emptyList<AnnotationShapeV2>(), store.load(7))

        assertTrue(store.save(7, listOf(shape)))
        // A second store on the same directory reads the shapes back, so they were written to disk
        // and not only held by the first instance.
        assertEquals(listOf(shape), LocalAnnotationStore(dir).load(7))

        store.delete(7)
        assertEquals(emptyList<AnnotationShapeV2>(), store.load(7))

        File(dir, "8.json").writeText("{not json")
        assertNull(store.load(8))
        assertTrue(store.quarantine(8, listOf(shape)))
        assertEquals("{not json", File(dir, "8.json").readText())
        // Exactly two entries start with 8.: the untouched original and the file quarantine wrote
        // next to it.
        assertEquals(2, dir.listFiles()!!.count { it.name.startsWith("8.") })
    }
}
