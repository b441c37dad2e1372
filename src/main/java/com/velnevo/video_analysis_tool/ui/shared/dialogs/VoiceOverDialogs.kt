/*
 * Three alert dialogs for the voice-over flow: an error with an optional retry, a save-or-discard
 * prompt for a finished take, and a notice that the take became a new video. None of them keeps
 * state. Every button only calls back, and the caller decides what to show next and when to remove
 * each dialog.
 */
package com.velnevo.video_analysis_tool.ui.shared.dialogs

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.database.Video

/** A voice-over error; Retry shows only when [canRetry]. */
@Composable
fun VoiceOverErrorDialog(
    errorMessage: String,
    canRetry: Boolean,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    // With canRetry the dialog shows Retry plus Cancel. Without it there is a single OK that
    // dismisses, so dismissButton is null and no empty slot is laid out.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Voice-over failed") },
        text = { Text(errorMessage) },
        confirmButton = {
            if (canRetry) {
                TextButton(onClick = onRetry) { Text("Retry") }
            } else {
                TextButton(onClick = onDismiss) { Text("OK") }
            }
        },
        dismissButton = if (canRetry) {
            { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
        } else null,
    )
}

/** Asks whether to keep the finished take as a new video. */
@Composable
fun VoiceOverSaveConfirmationDialog(
    onConfirmSave: () -> Unit,
    onDiscard: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside calls onDismiss, not onDiscard, so an outside tap and an explicit Discard
    // reach the caller as different events.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Save voice-over?") },
        text = { Text("Your recording will be saved as a new video.") },
        confirmButton = { TextButton(onClick = onConfirmSave) { Text(stringResource(R.string.save)) } },
        dismissButton = {
            TextButton(onClick = onDiscard) { Text("Discard", color = MaterialTheme.colorScheme.error) }
        },
    )
}

/** The take was saved as [recordedVideo]; Open goes to it. */
@Composable
fun VoiceOverSuccessDialog(
    recordedVideo: Video?,
    onOpenNewVideo: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The title is used only when it is non-null and not blank; a title of "  " falls back to the
    // generic line. Open is disabled while recordedVideo is null, because there is no video to go
    // to.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Voice-over saved") },
        text = { Text(recordedVideo?.title?.takeIf { it.isNotBlank() }?.let { "Saved as \"$it\"." } ?: "Saved as a new video.") },
        confirmButton = {
            TextButton(onClick = onOpenNewVideo, enabled = recordedVideo != null) { Text(stringResource(R.string.open)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}
