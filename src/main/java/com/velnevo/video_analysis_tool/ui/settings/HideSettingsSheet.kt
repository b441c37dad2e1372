package com.velnevo.video_analysis_tool.ui.settings

import androidx.compose.material3.SheetState

internal suspend fun hideSettingsSheet(
    sheetState: SheetState,
    onDismiss: () -> Unit
) {
    // onDismiss is called only after hide() returns and the sheet is hidden.
    sheetState.hide()
    onDismiss()
}
