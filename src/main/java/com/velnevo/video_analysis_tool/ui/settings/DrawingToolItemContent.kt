/*
 * Renders one cell of a lazy grid of drawing tools. It reads the tool at the index, resolves its
 * icon and whether it is selected, and hands these with a click handler to DrawingToolOption. A
 * click reports the tool first, then hides the sheet in the given coroutine scope, and calls
 * onDismiss only after the hide completes.
 */
package com.velnevo.video_analysis_tool.ui.settings

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.velnevo.video_analysis_tool.utils.DrawingTool

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material3.ExperimentalMaterial3Api

@OptIn(ExperimentalMaterial3Api::class)
internal class DrawingToolItemContent(
    private val items: List<DrawingTool>,
    private val toolIcons: Map<DrawingTool, Int>,
    private val selectedTool: DrawingTool?,
    private val onToolSelected: (DrawingTool) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val sheetState: SheetState,
    private val onDismiss: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val tool = items[index]
        // A tool with no entry in toolIcons gets the value 0.
        val toolIcon = toolIcons[tool] ?: 0
        val isSelected = tool == selectedTool

        // The remember keys cover every captured value, so the lambda is rebuilt only when one of
        // them changes.
        val handleClick: () -> Unit = remember(onToolSelected, tool, coroutineScope, sheetState, onDismiss) {
            {
                onToolSelected(tool)
                coroutineScope.launch {
                    sheetState.hide()
                    onDismiss()
                }
            }
        }

        DrawingToolOption(
            tool,
            toolIcon,
            isSelected,
            handleClick
        )
    }
}
