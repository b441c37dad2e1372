package com.velnevo.video_analysis_tool.ui.settings

import androidx.compose.material3.SheetState

/**
 * onDismiss runs only after hide() returns, once the sheet is hidden.
 */
internal suspend fun hideDrawingToolsSheet(
    sheetState: SheetState,
    onDismiss: () -> Unit
) {
    sheetState.hide()
    onDismiss()
}
