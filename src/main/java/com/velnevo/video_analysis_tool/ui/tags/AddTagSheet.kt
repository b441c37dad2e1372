/*
 * Shows a modal bottom sheet that collects one tag name, keeping the typed text in remembered
 * local state. Both confirm paths, the keyboard Done action and the full-width button, accept only
 * non-blank text. They report it to onTagAdded and then, in a coroutine, animate the sheet closed
 * before calling onDismiss. The Cancel button hides and dismisses without reporting a tag. A swipe
 * or outside tap goes straight to onDismiss through onDismissRequest.
 */
package com.velnevo.video_analysis_tool.ui.tags

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnevo.video_analysis_tool.ui.AppTheme
import kotlinx.coroutines.launch

/**
 * A bottom sheet that allows the user to type a new tag name.
 *
 * @param onDismiss A callback to be invoked when the sheet is dismissed.
 * @param onTagAdded A callback that receives the newly created tag name.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddTagSheet(
    onDismiss: () -> Unit,
    onTagAdded: (String) -> Unit
) {
    // This state controls the visibility of the bottom sheet.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // hide() is a suspend function, so the click handlers need this composition-bound scope. If
    // the sheet leaves composition mid-animation, the scope is cancelled and the onDismiss that
    // follows hide() does not run.
    val coroutineScope = rememberCoroutineScope()

    // This state holds the text entered by the user.
    var tagName by remember { mutableStateOf("") }

    // A swipe-down or scrim tap already closes the sheet itself, so onDismissRequest can hand off
    // to onDismiss directly, with no hide() call.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        // Applies the status bar padding to the content of the sheet.
        modifier = Modifier.windowInsetsPadding(WindowInsets.statusBars),
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.background
    ) {
        // Stacks the header row, the text field and the confirm button from top to bottom.
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The title and Cancel overlap inside this Box. Because the title spans the full width
            // and centers its text, it stays centered whatever width the Cancel button takes at
            // the end.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
                contentAlignment = Alignment.TopStart // Align children to the top-start by default
            ) {
                // Title: This will be centered.
                Text(
                    text = "Add New Tag",
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.Center), // Explicitly CENTER this element
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelMedium.copy(
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center
                    )
                )

                // Cancel Button: This will be forced to the end.
                TextButton(
                    onClick = {
                        coroutineScope.launch {
                            // Awaiting the hide animation first means the caller learns of the
                            // dismissal only after the sheet has slid away.
                            sheetState.hide()
                            // Runs only once hide() has returned normally.
                            onDismiss()
                        }
                    },
                    modifier = Modifier
                        .align(Alignment.CenterEnd), // Explicitly END this element
                    content = AddTagSheetLambdas.cancelButtonLambda
                )
            }

            // The field is single-line and shows a Done IME key. Its text is passed on exactly as
            // typed, without trimming, so "  goal " reaches onTagAdded with its spaces.
            OutlinedTextField(
                value = tagName,
                onValueChange = { tagName = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
                label = { Text("Tag Name") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    if (tagName.isNotBlank()) {
                        // The tag is reported synchronously, before the hide coroutine starts, so
                        // it is delivered even if that coroutine is later cancelled.
                        onTagAdded(tagName)
                        // The same hide-then-dismiss sequence as Cancel, now launched after the
                        // tag has been handed over.
                        coroutineScope.launch {
                            // Suspends until the closing animation completes.
                            sheetState.hide()
                            // The caller is told about the close last, after both the tag report
                            // and the animation.
                            onDismiss()
                        }
                    }
                }),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = MaterialTheme.colorScheme.onSurface,
                    unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                    cursorColor = AppTheme.colors.primaryButton,
                    focusedBorderColor = AppTheme.colors.primaryButton,
                    unfocusedBorderColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f),
                    focusedLabelColor = AppTheme.colors.primaryButton,
                    unfocusedLabelColor = MaterialTheme.colorScheme.onSurface
                )
            )

            // Adds the tag and closes the sheet.
            Button(
                onClick = {
                    if (tagName.isNotBlank()) {
                        // The button's enabled flag uses the same isNotBlank test, so text like "
                        // " greys it out and this branch is never reached from a blank field.
                        onTagAdded(tagName)
                        // Launched only after onTagAdded returns, which keeps the button path in
                        // the same order as the keyboard Done path.
                        coroutineScope.launch {
                            // Waits for the sheet to finish hiding before continuing.
                            sheetState.hide()
                            // Closes out the flow exactly as the keyboard path does, so both
                            // confirm routes behave identically.
                            onDismiss()
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = tagName.isNotBlank(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AppTheme.colors.primaryButton,
                    disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant
                ),
                content = AddTagSheetLambdas.addTagButtonLambda
            )
        }
    }
}
