package com.velnevo.video_analysis_tool.ui.messages

import kotlinx.coroutines.flow.FlowCollector

// Loads older messages once the list is at the top.
internal class OlderMessagesCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<Pair<Int, Boolean>> {
    override suspend fun emit(value: Pair<Int, Boolean>) {
        val (index, hasLoaded) = value
        // Fires only at index 0 after the first load, so the initial empty list never triggers it.
        if (index == 0 && hasLoaded) {
            viewModel.loadOlderMessages()
        }
    }
}
