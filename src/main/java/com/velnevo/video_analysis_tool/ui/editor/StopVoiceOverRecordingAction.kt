/*
 * Hands a mapped live-recorder result to the ViewModel's shared voice-over completion path.
 */
package com.velnevo.video_analysis_tool.ui.editor

import com.velnevo.video_analysis_tool.utils.VoiceOverRecordingResult

internal class StopVoiceOverRecordingAction(
    private val viewModel: EditorViewModel,
    private val mapped: VoiceOverRecordingResult
) {
    fun run() {
        viewModel.onVoiceOverRecordingComplete(mapped)
    }
}
