package com.velnevo.video_analysis_tool.ui.shared

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.velnevo.video_analysis_tool.ui.VisualEyesTheme
import com.velnevo.video_analysis_tool.ui.shared.dialogs.DeleteConfirmationDialog
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeleteConfirmationDialogTest {
    // The compose rule starts its activity before any @Before runs, so the activity is registered
    // by a rule that runs first.
    @get:Rule(order = 0)
    val registerActivity = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun sheetShowsItsButtonsFromTheStringResourcesAndReportsTheChoice() {
        var deleted = 0
        var dismissed = 0
        compose.setContent {
            VisualEyesTheme(darkTheme = true) {
                DeleteConfirmationDialog(onDeleteConfirm = { deleted++ }, onDismiss = { dismissed++ })
            }
        }
        compose.onNodeWithText("Delete video").performClick()
        assertEquals(1, deleted)
        compose.onNodeWithText("Cancel").performClick()
        assertEquals(1, dismissed)
        assertEquals(1, deleted)
    }
}
