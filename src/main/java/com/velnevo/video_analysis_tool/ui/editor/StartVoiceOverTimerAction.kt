/*
 * Updates the recording duration shown during a voice-over once per second until the state says
 * recording has stopped.
 */
package com.velnevo.video_analysis_tool.ui.editor

import kotlinx.coroutines.delay

internal class StartVoiceOverTimerAction(
    private val startTime: Long,
    private val viewModel: EditorViewModel
) {
    suspend fun run() {
        while (true) {
            delay(1000) // Update every second
            // Elapsed time comes from the wall clock rather than a count of ticks, so late ticks
            // do not add up: 3_400 ms shows "00:03".
            val elapsed = System.currentTimeMillis() - startTime
            val duration = viewModel.formatRecordingDuration(elapsed)
            val state = viewModel._uiState.value

            // Check if recording is still active
            if (!state.voiceOverState.isRecording) {
                break
            }

            viewModel._uiState.value = state.copy(
                voiceOverState = state.voiceOverState.copy(
                    recordingDuration = duration
                )
            )
        }
    }
}
