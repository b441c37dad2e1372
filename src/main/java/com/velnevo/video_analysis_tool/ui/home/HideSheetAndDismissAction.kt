/*
 * Suspending callback that first hides the bottom sheet, then calls the dismiss callback.
 */
package com.velnevo.video_analysis_tool.ui.home

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterial3Api::class)
class HideSheetAndDismissAction(private val sheetState: SheetState, private val onDismiss: () -> Unit) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // hide() suspends, so onDismiss runs only after it returns; if it throws, onDismiss is
        // skipped.
        sheetState.hide()
        onDismiss()
    }
}
