/*
 * Renders a password-reset screen that checks an email address locally, asks AuthViewModel to send
 * a reset link, then swaps to a confirmation view. All screen state lives in remembered Compose
 * variables inside ForgotPasswordScreen. The button's onClick sets isLoading, and the success and
 * failure callbacks passed to resetPassword set emailSent, emailError or generalError. A
 * LaunchedEffect shows generalError in a snackbar and then clears it, while field-related errors
 * appear inline under the email field. The user leaves either by moving up the nav stack or by
 * navigating to the login route with this screen removed.
 */
package com.velnevo.video_analysis_tool.ui.auth

import android.util.Patterns
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.VisualEyesTheme
import com.velnevo.video_analysis_tool.ui.components.VisualEyesPrimaryButton
import com.velnevo.video_analysis_tool.ui.components.VisualEyesEmailField
import com.velnevo.video_analysis_tool.ui.components.VisualEyesTopBar

@Composable
fun ForgotPasswordScreen(
    navController: NavController,
    authViewModel: AuthViewModel = viewModel(),
) {
    val focusManager = LocalFocusManager.current
    // Remembered so the same host survives recompositions; a fresh SnackbarHostState each time
    // would lose a snackbar that is already showing.
    val snackbarHostState = remember { SnackbarHostState() }

    // Screen state
    var email by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    // Chooses which branch of the Column is drawn; nothing on this screen sets it back to false,
    // so the form does not return once the email is reported as sent.
    var emailSent by remember { mutableStateOf(false) }
    // Shown inline by the email field, unlike generalError, which only reaches the user through
    // the snackbar effect below.
    var emailError by remember { mutableStateOf<String?>(null) }
    var generalError by remember { mutableStateOf<String?>(null) }

    // Show any general errors in a snackbar
    LaunchedEffect(generalError) {
        generalError?.let { error ->
            focusManager.clearFocus()
            snackbarHostState.showSnackbar(message = error)
            // Resetting to null matters because assigning a String equal to the current value does
            // not change the state, so without this reset a repeated identical error would not
            // relaunch the effect.
            generalError = null
        }
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            VisualEyesTopBar(
                title = stringResource(R.string.forgot_password_title),
                onNavigateBack = { navController.popBackStack() }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState, Modifier.navigationBarsPadding()) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp)
                .imePadding()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (!emailSent) {
                // Together with the 0.4 weight below, this splits leftover height 3:7 above and
                // 4:7 below, placing the form slightly above centre.
                Spacer(Modifier.weight(0.3f))

                Text(
                    text = "Reset Password",
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.headlineLarge
                )

                Text(
                    text = "Enter your email address and we'll send you a link to reset your password",
                    modifier = Modifier.padding(bottom = 36.dp),
                    color = MaterialTheme.colorScheme.onBackground,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleSmall
                )

                val keyboardActions = KeyboardActions(
                    onDone = { focusManager.clearFocus() }
                )

                VisualEyesEmailField(
                    value = email,
                    onValueChange = {
                        email = it
                        if (emailError != null) emailError = null
                    },
                    error = emailError,
                    keyboardActions = keyboardActions
                )

                Spacer(Modifier.height(32.dp))

                VisualEyesPrimaryButton(
                    text = "Send Reset Link",
                    isLoading = isLoading,
                    onClick = {
                        // Validate email
                        when {
                            // Checked before the pattern so an empty field gets its own message;
                            // whitespace-only input is not empty and falls through to the pattern
                            // check.
                            email.isEmpty() -> {
                                emailError = "Please enter your email address"
                            }

                            // matches() requires the whole string to fit the platform email
                            // pattern, not just a substring of it.
                            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> {
                                emailError = "Please enter a valid email address"
                            }

                            else -> {
                                isLoading = true

                                authViewModel.resetPassword(
                                    email = email,
                                    onSuccess = {
                                        isLoading = false
                                        emailSent = true
                                    },
                                    onFailure = { error ->
                                        isLoading = false
                                        if (error.contains("email", ignoreCase = true)) {
                                            emailError = error
                                        } else {
                                            generalError = error
                                        }
                                    }
                                )
                            }
                        }
                    }
                )

                Spacer(Modifier.weight(0.4f))

                // navigateUp returns to whatever destination opened this screen, unlike the
                // confirmation button, which targets the login route explicitly.
                Text(
                    text = "Back to Login",
                    modifier = Modifier
                        .clickable { navController.navigateUp() }
                        .padding(vertical = 16.dp),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleSmall
                )
            } else {
                // Success state after email is sent
                Text(
                    text = "Email Sent!",
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.headlineLarge
                )

                // email still holds the submitted address here, because nothing clears it when
                // emailSent becomes true.
                Text(
                    text = "We've sent an email to $email with a link to reset your password.",
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = MaterialTheme.colorScheme.onBackground,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleSmall
                )

                Text(
                    text = "Please click the link in the email to complete the password reset process.",
                    modifier = Modifier.padding(bottom = 36.dp),
                    color = MaterialTheme.colorScheme.onBackground,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )

                VisualEyesPrimaryButton(
                    text = "Back to Login",
                    onClick = {
                        navController.navigate(Screen.Login.route) {
                            // Removing ForgotPassword, inclusive, from the back stack means
                            // pressing back on the login screen does not reopen this confirmation
                            // view.
                            popUpTo(Screen.ForgotPassword.route) { inclusive = true }
                        }
                    }
                )
            }
        }
    }
}

@PreviewLightDark
@Composable
private fun ForgotPasswordScreenPreview() {
    VisualEyesTheme(true) {
        // Only a NavController is passed, so authViewModel comes from the viewModel() default
        // argument.
        ForgotPasswordScreen(navController = rememberNavController())
    }
}
