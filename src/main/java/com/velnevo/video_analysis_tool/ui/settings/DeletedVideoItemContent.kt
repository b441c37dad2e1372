/*
 * Draws one lazy-list row by index, casting the entry to DeletedVideoItem and handing
 * DeletedVideoRow a remembered click action that calls showRecoverSheet.
 */
package com.velnevo.video_analysis_tool.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class DeletedVideoItemContent(
    private val items: List<Any?>,
    private val viewModel: DeletedVideosViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The cast throws if the entry is null or any other type.
        val item = items.get(index) as DeletedVideoItem
        // Keep the same click action while the view model and item are unchanged.
        val onRecoverClick: Function0<Unit> =
            remember(viewModel, item) { DeletedVideoRecoverAction(viewModel, item) }
        DeletedVideoRow(item, onRecoverClick)
    }
}
