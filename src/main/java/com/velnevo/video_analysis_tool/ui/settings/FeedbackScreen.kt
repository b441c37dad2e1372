/*
 * Shows a feedback form whose fields all come from one uiState object in FeedbackViewModel, with
 * each edit routed back through an update call. Sending is done by submitFeedback, and isLoading
 * disables the button meanwhile. A separate success flag from the model raises a thank-you dialog.
 */
package com.velnevo.video_analysis_tool.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.ui.components.VisualEyesPrimaryButton
import com.velnevo.video_analysis_tool.ui.components.VisualEyesTopBar

/** Sends feedback (name, email, text); shows a thank-you dialog, then closes. */
@Composable
fun FeedbackScreen(navController: NavController) {
    val viewModel: FeedbackViewModel = viewModel()
    // One state object carries the name, email, text and validation message, so a single collect
    // keeps them all in step.
    val state by viewModel.uiState.collectAsState()
    val loading by viewModel.isLoading.collectAsState()
    val success by viewModel.showSuccessDialog.collectAsState()

    Scaffold(topBar = { VisualEyesTopBar(title = "Send feedback", onNavigateBack = { navController.popBackStack() }) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(state.name, { viewModel.updateName(it) }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(state.email, { viewModel.updateEmail(it) }, label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // isError and the message below both depend on feedbackError, so the field turns red
            // exactly when a message is shown.
            OutlinedTextField(
                state.feedback,
                { viewModel.updateFeedback(it) },
                label = { Text("Your feedback") },
                isError = state.feedbackError != null,
                modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
            )
            state.feedbackError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // submitFeedback receives the pop-back as a callback, so the model decides when the
            // screen closes. The button stays disabled while loading is true.
            VisualEyesPrimaryButton(
                text = "Send",
                onClick = { viewModel.submitFeedback { navController.popBackStack() } },
                isLoading = loading,
                enabled = !loading,
            )
        }
    }
    // The dialog shows only while the model's success flag is true. Clearing it through
    // dismissSuccessDialog removes the dialog on the next recomposition.
    if (success) {
        // confirmButton is empty, so the dialog has no buttons and closes only through
        // onDismissRequest, by Back or an outside tap.
        AlertDialog(
            onDismissRequest = { viewModel.dismissSuccessDialog() },
            title = { Text("Thank you!") },
            text = { Text("Your feedback has been sent.") },
            confirmButton = {},
        )
    }
}
