/*
 * Suspends until the drawing-tools sheet is hidden, and only then calls onDismiss.
 */
package com.velnevo.video_analysis_tool.ui.settings

import androidx.compose.material3.SheetState
import androidx.compose.material3.ExperimentalMaterial3Api

@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun hideDrawingToolsSheet(
    sheetState: SheetState,
    onDismiss: () -> Unit
) {
    sheetState.hide()
    onDismiss()
}
