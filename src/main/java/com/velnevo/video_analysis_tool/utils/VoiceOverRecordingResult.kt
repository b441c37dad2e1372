/*
 * Outcome given to stop callbacks: the output file path on success, or an error message on
 * failure.
 */
package com.velnevo.video_analysis_tool.utils

sealed class VoiceOverRecordingResult {
    data class Success(val filePath: String) : VoiceOverRecordingResult()
    data class Failure(val message: String) : VoiceOverRecordingResult()
}
