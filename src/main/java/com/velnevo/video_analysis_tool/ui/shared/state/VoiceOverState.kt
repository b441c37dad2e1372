package com.velnevo.video_analysis_tool.ui.shared.state

import com.velnevo.video_analysis_tool.database.Video

/**
 * The voice-over of the editor and of compare: recording, the finished take waiting in the save
 * dialog ([pendingRecordingFilePath]), the save, and its outcome ([recordedVideo]) or error.
 */
data class VoiceOverState(
    val isRecording: Boolean = false,
    val hasRecorded: Boolean = false,
    val hasPermission: Boolean = false,
    val processingState: VoiceOverProcessingState = VoiceOverProcessingState.IDLE,
    val processingMessage: String? = null,
    val processingDetails: String? = null,
    /** True while a take is being processed or saved (the busy overlay). */
    val isProcessing: Boolean = false,
    /** The player volume before recording muted it. */
    val originalVolume: Float = 1f,
    /** When the current take started (epoch ms), 0 when none. */
    val recordingStartTime: Long = 0L,
    /** The elapsed time of the current take, mm:ss. */
    val recordingDuration: String = "00:00",
    val isCountingDown: Boolean = false,
    val countdownValue: Int = 0,
    /** The finished take waiting for save or discard. */
    val pendingRecordingFilePath: String? = null,
    val showSaveConfirmationDialog: Boolean = false,
    /** The video the saved take became. */
    val recordedVideoPath: String? = null,
    val recordedVideo: Video? = null,
    val showSuccessDialog: Boolean = false,
    val showSuccessToast: Boolean = false,
    /** A message for a save that finishes in the background. */
    val backgroundUploadMessage: String? = null,
    /** Shown in the error dialog while not null. */
    val errorMessage: String? = null,
    val canRetry: Boolean = false,
    val retryAttempt: Int = 0,
    val maxRetries: Int = 3,
)
