/*
 * Handles the onboarding step where a user types a coach's connection code.
 * submitOnboardingConnectionCode trims the code, looks it up through the user repository and, on
 * success, keeps the code and the returned profile in PendingOnboardingSelections and logs the
 * step; it returns a message to show, or null. The screen keeps the typed text, error, loading
 * flag and help-toggle across recreation, runs the lookup when Continue is pressed and goes to
 * sign-up only when it returns null. The close button also goes to sign-up, but first clears any
 * kept connection selection.
 */
package com.velnevo.video_analysis_tool.ui.onboarding

import android.os.Bundle
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.components.VisualEyesPrimaryButton
import kotlinx.coroutines.launch

/**
 * Looks the code up and, when it names a coach, keeps the code and the coach's profile until the
 * user is signed in and set up (the start then sends the connection request). Returns the error
 * to show, or null when the code was kept.
 */
internal suspend fun submitOnboardingConnectionCode(code: String): String? {
    // The trimmed value is what gets looked up and stored, so surrounding spaces never reach the
    // repository. Whitespace-only input returns an error with no lookup.
    val trimmed = code.trim()
    if (trimmed.isEmpty()) return "Please enter a connection code"
    // The IllegalArgumentException catch must come before the Exception catch; in the reverse
    // order the general branch would take every failure and "Invalid connection code" would never
    // be returned.
    return try {
        val snapshot = MyApplication.userRepository.lookupConnectionCodeProfile(trimmed)
        // The pending code and snapshot are written only after the lookup returns, so a failed
        // lookup leaves any earlier accepted code and profile as they were.
        PendingOnboardingSelections.pendingConnectionCode = trimmed
        PendingOnboardingSelections.coachProfileSnapshot = snapshot
        // The completed event is logged only on the success path; failures log nothing.
        MyApplication.logAnalyticsEvent(
            AnalyticsEvent.OnboardingStepCompleted,
            Bundle().apply { putString("step", "connection_code") }
        )
        null
    } catch (e: IllegalArgumentException) {
        "Invalid connection code"
    } catch (e: Exception) {
        "Couldn't check the code. Check your connection and try again."
    }
}

@Composable
fun OnboardingConnectionCodeScreen(navController: NavController) {
    val scope = rememberCoroutineScope()
    // The field starts with the previously accepted code, so coming back to this step shows it;
    // rememberSaveable keeps the edited text across configuration changes.
    var code by rememberSaveable { mutableStateOf(PendingOnboardingSelections.pendingConnectionCode ?: "") }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    var isLoading by rememberSaveable { mutableStateOf(false) }
    var showExplanation by rememberSaveable { mutableStateOf(false) }

    // The Unit key runs this once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) {
        MyApplication.logAnalyticsEvent(
            AnalyticsEvent.OnboardingStepViewed,
            Bundle().apply { putString("step", "connection_code") }
        )
    }

    Scaffold(containerColor = MaterialTheme.colorScheme.background) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
        ) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                // Skipping logs the event and clears the kept connection selection before
                // navigating, so sign-up does not carry a code the user backed out of.
                IconButton(
                    onClick = {
                        MyApplication.logAnalyticsEvent(
                            AnalyticsEvent.OnboardingSkipped,
                            Bundle().apply { putString("step", "connection_code") }
                        )
                        PendingOnboardingSelections.clearConnectionSelection()
                        navController.navigate(Screen.SignUp.route)
                    },
                    content = ComposableSingletonsOnboardingConnectionCodeScreen.closeIcon
                )
            }
            Text(
                text = stringResource(R.string.enter_the_code),
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 16.dp),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineSmall
            )
            // Typing clears the error, which also turns off the error style and removes the
            // supporting text, because both are derived from error being non-null.
            OutlinedTextField(
                value = code,
                onValueChange = {
                    code = it
                    error = null
                },
                label = { Text("Connection code") },
                singleLine = true,
                isError = error != null,
                supportingText = error?.let { { Text(it) } },
                modifier = Modifier.fillMaxWidth()
            )
            // Each tap flips the flag, so the explanation shows on one tap and hides on the next.
            TextButton(onClick = { showExplanation = !showExplanation }) {
                Text(stringResource(R.string.how_it_works))
            }
            AnimatedVisibility(
                visible = showExplanation,
                content = ComposableSingletonsOnboardingConnectionCodeScreen.codeExplanation
            )
            // The coach's name appears only while the trimmed field equals the kept code; with
            // "AB12" kept, " AB12 " shows the name and "AB1" hides it.
            PendingOnboardingSelections.coachProfileSnapshot?.name?.takeIf { code.trim() == PendingOnboardingSelections.pendingConnectionCode }?.let {
                Text("Coach: $it", modifier = Modifier.padding(8.dp), style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(modifier = Modifier.weight(1f))
            // Enabled only for non-blank text. The isLoading check drops taps that arrive while a
            // lookup is already running, so only one request runs at a time.
            VisualEyesPrimaryButton(
                text = "Continue",
                isLoading = isLoading,
                enabled = code.isNotBlank(),
                onClick = {
                    if (isLoading) return@VisualEyesPrimaryButton
                    isLoading = true
                    scope.launch {
                        // The returned message becomes the field's error, and the spinner stops
                        // whether the lookup failed or not.
                        error = submitOnboardingConnectionCode(code)
                        isLoading = false
                        // Navigation happens only when no error came back, meaning the code and
                        // profile are already kept.
                        if (error == null) navController.navigate(Screen.SignUp.route)
                    }
                }
            )
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}
