/*
 * Shows a modal card naming the coach who asked to connect, with the coach's email when one is
 * known, and reports the choice through three callbacks: accept, decline or close. The dialog
 * keeps no state of its own, so the caller decides when it is shown and what each choice does.
 */
package com.velnevo.video_analysis_tool.ui.athletes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.velnevo.video_analysis_tool.ui.AppTheme

/** Asks whether to accept a coach's pending connection request. */
@Composable
fun ConfirmLinkCodeDialog(
    coachDisplayName: String,
    coachEmail: String?,
    onConfirm: () -> Unit,
    onDecline: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside or pressing back calls onDismiss, the same callback as the close icon, so
    // closing stays separate from onDecline.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large, color = AppTheme.colors.bottomSheetBackground) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Connection request", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss, content = ComposableSingletonsConfirmLinkCodeDialog.closeIcon)
                }
                Text("$coachDisplayName wants to connect with you.", style = MaterialTheme.typography.bodyMedium)
                // When coachEmail is null no text is emitted, so the column shows no empty row and
                // no extra 12 dp gap.
                coachEmail?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = AppTheme.colors.pending) }
                Button(
                    onClick = onConfirm,
                    colors = ButtonDefaults.buttonColors(containerColor = AppTheme.colors.primaryButton),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Accept", color = Color.White) }
                // Decline sits below the filled Accept button and calls onDecline, not onDismiss.
                TextButton(onClick = onDecline, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsConfirmLinkCodeDialog.declineButtonText)
            }
        }
    }
}
