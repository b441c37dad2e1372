package com.velnevo.video_analysis_tool.ui.settings

import androidx.compose.material3.SheetState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material3.ExperimentalMaterial3Api

/**
 * Click handler for a single settings-sheet option. Forwards the selection,
 * then hides the sheet via the supplied coroutine scope and dismisses it.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class SettingsOptionClick(
    private val onOptionSelected: (String) -> Unit,
    private val option: String,
    private val coroutineScope: CoroutineScope,
    private val sheetState: SheetState,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Called before the launch, so the selection is delivered even if the scope is cancelled
        // before the sheet hides.
        onOptionSelected(option)
        coroutineScope.launch {
            sheetState.hide()
            onDismiss()
        }
    }
}
