/*
 * Renders DeleteConfirmationDialog in the dark theme, clicks its Delete video and Cancel buttons
 * in turn, and counts how many times each callback runs.
 */
package com.velnevo.video_analysis_tool.ui.shared

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.velnevo.video_analysis_tool.testing.ComposeActivityRule
import com.velnevo.video_analysis_tool.ui.VisualEyesTheme
import com.velnevo.video_analysis_tool.ui.shared.dialogs.DeleteConfirmationDialog
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeleteConfirmationDialogTest {
    @get:Rule(order = 0)
    val registerActivity = ComposeActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun sheetShowsItsButtonsFromTheStringResourcesAndReportsTheChoice() {
        // Counters rather than flags, so a callback fired twice would also fail the test.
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
        // Cancel calls only the dismiss callback and leaves the delete count at 1.
        assertEquals(1, deleted)
    }
}
