/*
 * Shows a modal card where a coach types an athlete's connection code and sends it, with a
 * collapsible explanation and a link to add an athlete without a code. The typed code lives only
 * in this composable. Loading, the result message and the error flag come from the caller through
 * ConnectionDialogState, and the caller redraws the dialog as the request progresses. Sending
 * passes the trimmed code to onConfirm. Nothing here clears the field or closes the dialog after a
 * send.
 */
package com.velnevo.video_analysis_tool.ui.athletes

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.velnevo.video_analysis_tool.ui.AppTheme

/**
 * Connect an athlete by their connection code. [onConfirm] sends the code; [onNavigateToPairAthlete]
 * adds an athlete without video sharing. [uiState] carries loading, the outcome message and errors.
 */
@Composable
fun ConnectAthleteDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    onNavigateToPairAthlete: () -> Unit,
    uiState: ConnectionDialogState = ConnectionDialogState(),
) {
    // These use plain remember, not rememberSaveable, so the typed code and the expanded
    // explanation are lost if the dialog leaves composition or the activity is recreated.
    var code by remember { mutableStateOf("") }
    var showHowItWorks by remember { mutableStateOf(false) }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large, color = AppTheme.colors.bottomSheetBackground) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Connect athlete", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss, content = closeIcon)
                }
                // Every edit is upper-cased before it is stored, so pasted "ab12" is held and
                // later sent as "AB12". Characters capitalization only changes what the soft
                // keyboard offers.
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.uppercase() },
                    placeholder = sampleCodeText,
                    singleLine = true,
                    isError = uiState.isError,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    modifier = Modifier.fillMaxWidth().testTag("connection_code_field"),
                )
                // The message uses the error color when isError is set and the linked color
                // otherwise, so one slot carries both failure and success text.
                uiState.message?.let {
                    Text(
                        it,
                        color = if (uiState.isError) MaterialTheme.colorScheme.error else AppTheme.colors.linked,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                TextButton(onClick = { showHowItWorks = !showHowItWorks }) { Text("How does this work?") }
                AnimatedVisibility(visible = showHowItWorks, content = animatedContent)
                // The button is disabled while the field is blank or only whitespace, and while a
                // request is loading, so a second tap cannot resend during a request. The code is
                // trimmed before sending, so " AB12 " goes out as "AB12".
                Button(
                    onClick = { onConfirm(code.trim()) },
                    enabled = code.isNotBlank() && !uiState.isLoading,
                    colors = ButtonDefaults.buttonColors(containerColor = AppTheme.colors.primaryButton),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The spinner takes the label's place inside the same button, so the layout
                    // does not shift while loading.
                    if (uiState.isLoading) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text("Send request", color = Color.White)
                    }
                }
                TextButton(onClick = onNavigateToPairAthlete, modifier = Modifier.fillMaxWidth(), content = addWithoutSharingButtonText)
            }
        }
    }
}
