/*
 * Hides the sheet, then runs onDismiss; invoke suspends and needs a coroutine.
 */
package com.velnevo.video_analysis_tool.ui.settings

import androidx.compose.material3.SheetState
import androidx.compose.material3.ExperimentalMaterial3Api

@OptIn(ExperimentalMaterial3Api::class)
class RecoverBottomSheetDismiss(
    private val sheetState: SheetState,
    private val onDismiss: () -> Unit,
) {
    suspend fun invoke() {
        sheetState.hide()
        // Runs only after hide returns; cancellation skips it.
        onDismiss()
    }
}
