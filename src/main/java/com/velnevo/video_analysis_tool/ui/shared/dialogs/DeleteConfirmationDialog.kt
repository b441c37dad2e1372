/*
 * Shows a modal bottom sheet asking the user to confirm deleting a video, with a red delete button
 * above a cancel button. Both callbacks are only passed through and nothing here hides the sheet,
 * so the caller must stop composing it after either one fires.
 */
package com.velnevo.video_analysis_tool.ui.shared.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.ui.components.VisualEyesBottomSheetButton

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeleteConfirmationDialog(
    onDeleteConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Swiping the sheet down or tapping outside it calls onDismiss, the same path as Cancel.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(true),
        containerColor = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onSurface
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // spacedBy puts 12dp between the two buttons.
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The error color marks the destructive choice.
                VisualEyesBottomSheetButton(
                    text = stringResource(R.string.delete_video),
                    onClick = onDeleteConfirm,
                    textColor = MaterialTheme.colorScheme.error
                )
                VisualEyesBottomSheetButton(
                    text = stringResource(R.string.cancel),
                    onClick = onDismiss,
                    textColor = MaterialTheme.colorScheme.onSurface
                )
            }
            // This adds to the 24dp column padding, leaving 40dp below Cancel.
            Spacer(Modifier.height(16.dp))
        }
    }
}
