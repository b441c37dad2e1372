/*
 * Awaits the sheet's hide, then calls onDismiss; launch invoke in a coroutine.
 */
package com.velnevo.video_analysis_tool.ui.settings

import androidx.compose.material3.SheetState
import androidx.compose.material3.ExperimentalMaterial3Api

@OptIn(ExperimentalMaterial3Api::class)
class RecoverBottomSheetDismissSecond(
    private val sheetState: SheetState,
    private val onDismiss: () -> Unit,
) {
    suspend fun invoke() {
        sheetState.hide()
        // A cancelled hide throws first, so this call is skipped.
        onDismiss()
    }
}
