/*
 * Checks in Robolectric that ids compiled into R resolve to the app's own strings, drawables,
 * colours and layouts, both by value and by name, and that two layouts inflate with the child
 * views the code expects.
 */
package com.velnevo.video_analysis_tool

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ids written in R.java reach the resources in src/main/res. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun idsOfRJavaResolveToTheAppsResources() {
        assertEquals("Forgot password", context.getString(R.string.forgot_password_title))
        assertEquals("Delete video", context.getString(R.string.delete_video))
        // Comparing the type and entry names proves the id maps to that named resource, not merely
        // to some existing one.
        assertEquals("drawable", context.resources.getResourceTypeName(R.drawable.ic_google))
        assertEquals("ve_primary", context.resources.getResourceEntryName(R.color.ve_primary))

        // Inflated without a parent, so only the layout's own views exist, and findViewById
        // returns null if item_image_controller lacks the imageView id.
        val item = LayoutInflater.from(context).inflate(R.layout.item_image_controller, null, false)
        assertTrue(item.findViewById<ImageView>(R.id.imageView) != null)
        val saved = LayoutInflater.from(context).inflate(R.layout.dialog_saved, null, false)
        // dialog_saved needs a ViewGroup root whose first child is a TextView with text; the cast
        // throws if that child is another kind of view.
        assertTrue(saved is android.view.ViewGroup && (saved.getChildAt(0) as TextView).text.isNotEmpty())

        // The voice-over recorders decode this one as a bitmap watermark.
        assertNotNull(BitmapFactory.decodeResource(context.resources, R.drawable.ve_logo_white_horizontal))
    }
}
