package com.velnevo.video_analysis_tool.ui.shared.state

/** Where a voice-over take stands: idle, recording, being stopped, or being saved. */
enum class VoiceOverProcessingState {
    IDLE,
    RECORDING,
    STOPPING,
    SAVING,
}
