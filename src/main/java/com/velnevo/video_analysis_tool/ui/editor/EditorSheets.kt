/*
 * Two editor pop-ups: a bottom sheet for renaming the video and a dialog for a video that is only
 * in the cloud. Neither keeps state; the title text, download flag and progress come from the
 * caller, and every action goes back as a callback.
 */
package com.velnevo.video_analysis_tool.ui.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.ui.components.VisualEyesPrimaryButton
import com.velnevo.video_analysis_tool.ui.components.VisualEyesTextField

/** Edits the video's title: each keystroke goes to [onTitleChanged], Save to [onSave]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditTitleSheet(
    currentTitle: String,
    onTitleChanged: (String) -> Unit,
    onSave: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The true argument skips the half-open state, so the sheet opens fully and the text field and
    // Save button are in view at once.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(true),
        containerColor = MaterialTheme.colorScheme.background,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Title", style = MaterialTheme.typography.titleMedium)
            // The field shows currentTitle as given, so typing only appears once the caller feeds
            // the new text back through onTitleChanged; Save reads nothing from here.
            VisualEyesTextField(
                value = currentTitle,
                onValueChange = onTitleChanged,
                placeholderText = "Video title",
                imeAction = ImeAction.Done,
            )
            VisualEyesPrimaryButton(text = stringResource(R.string.save), onClick = onSave)
        }
    }
}

/**
 * The video is only in the cloud: offers the download and shows its progress. Closing it while no
 * download runs calls [onDeleteConfirmed], which leaves the editor.
 */
@Composable
fun VideoDownloadDialog(
    video: Video,
    isDownloading: Boolean,
    downloadProgress: Int,
    onStartDownload: () -> Unit,
    onDeleteConfirmed: () -> Unit,
) {
    // Tapping outside or pressing back does nothing while a download runs, and both buttons are
    // disabled meanwhile, so the dialog only closes before a download starts or after it ends.
    AlertDialog(
        onDismissRequest = { if (!isDownloading) onDeleteConfirmed() },
        title = { Text("Download video") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // A blank title shows as "This video" in the prompt.
                Text(
                    if (isDownloading) "Downloading… $downloadProgress%"
                    else "\"${video.title.ifBlank { "This video" }}\" is stored in the cloud. Download it to this device to open it."
                )
                if (isDownloading) {
                    // downloadProgress is a whole percent, clamped to 0..100 before scaling: 37
                    // becomes 0.37, and -5 or 130 become 0 and 1.
                    LinearProgressIndicator(
                        progress = { downloadProgress.coerceIn(0, 100) / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onStartDownload, enabled = !isDownloading) { Text("Download") }
        },
        dismissButton = {
            TextButton(onClick = onDeleteConfirmed, enabled = !isDownloading) { Text(stringResource(R.string.cancel)) }
        },
    )
}
