/*
 * Runs one screen that either resets a forgotten password from a deep link or changes the password
 * of a signed-in user. When a link is given, its token and email are read into remembered state
 * and checked through the view model, automatically if the link carries an email or after the user
 * types one if not. The new-password fields appear only once that check passes. Without a link,
 * the current user is refreshed from the repository first, and a failure sends the user back to
 * login. Most errors are written to generalError, which one effect shows as a snackbar and then
 * clears, while a successful update clears the back stack and opens login.
 */
package com.velnevo.video_analysis_tool.ui.auth

import android.net.Uri
import android.util.Log
import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.VisualEyesTheme
import com.velnevo.video_analysis_tool.ui.components.VisualEyesEmailField
import com.velnevo.video_analysis_tool.ui.components.VisualEyesPasswordField
import com.velnevo.video_analysis_tool.ui.components.VisualEyesPrimaryButton
import com.velnevo.video_analysis_tool.ui.components.VisualEyesTopBar
import kotlinx.coroutines.launch

/**
 * A non-null deepLinkUri selects the reset flow and null selects the signed-in update flow. The
 * default authViewModel comes from viewModel(), so it is scoped to the current view model store
 * owner rather than created fresh on each recomposition.
 */
@Composable
fun UpdatePasswordScreen(navController: NavController, deepLinkUri: Uri? = null, authViewModel: AuthViewModel = viewModel()) {
    val focusManager = LocalFocusManager.current
    // Remembered so queued snackbars survive recomposition; the error effect and the coroutines
    // launched from callbacks all post to this same host.
    val snackbarHostState = remember { SnackbarHostState() }
    // Tied to this composition, so snackbars and navigation launched from callbacks are cancelled
    // if the screen leaves composition.
    val scope = rememberCoroutineScope()

    // An empty string means no token; the auto-check and the deep-link effect both test isNotEmpty
    // rather than null.
    val token = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    // Kept apart from generalError because it is shown inline under the email field, not as a
    // snackbar.
    val resetEmailError = remember { mutableStateOf<String?>(null) }

    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val passwordError = remember { mutableStateOf<String?>(null) }
    val confirmError = remember { mutableStateOf<String?>(null) }
    // Drives only the update button's loading state; nothing else in the screen reads it.
    val isUpdating = remember { mutableStateOf(false) }
    val isVerifying = remember { mutableStateOf(false) }
    val isTokenVerified = remember { mutableStateOf(false) }
    // Without this flag, a failed auto-check would set isVerifying back to false, make
    // canVerifyTokenState true again and retry without end.
    val autoVerifyAttempted = remember { mutableStateOf(false) }
    // remember has no key, so the mode is fixed at first composition even if a different
    // deepLinkUri is passed later.
    val isResetFlow = remember { mutableStateOf(deepLinkUri != null) }
    // Set only by the deep-link effect when a token arrives without an email, and cleared only
    // when a manual check succeeds.
    val needsEmailForReset = remember { mutableStateOf(false) }
    // Shared channel for errors from both flows; the effect keyed on it shows each message once
    // and resets it to null.
    val generalError = remember { mutableStateOf<String?>(null) }

    // True only when the reset flow has both a token and an email from the link, and no check is
    // running, has already passed or has already been tried automatically. It drives the automatic
    // verification below.
    val canVerifyTokenState = remember {
        derivedStateOf {
            isResetFlow.value && token.value.isNotEmpty() && !needsEmailForReset.value &&
                    !autoVerifyAttempted.value &&
                    email.value.isNotEmpty() && !isVerifying.value && !isTokenVerified.value
        }
    }

    // Runs on first composition and again for any new Uri. The email is read only when a token
    // exists; for example, a link with token=abc and no email leaves email empty and sets
    // needsEmailForReset, which shows the email form instead of the auto-check.
    LaunchedEffect(deepLinkUri) {
        deepLinkUri?.let {
            token.value = it.getQueryParameter("token") ?: ""
            if (token.value.isNotEmpty()) {
                Log.d("UpdatePasswordScreen", "Token received from deeplink")
                email.value = it.getQueryParameter("email") ?: ""
                if (email.value.isEmpty()) needsEmailForReset.value = true
            }
        }
    }

    // Keyed on the derived boolean, so this re-runs only when it flips. Setting isVerifying turns
    // it false, which re-runs the effect without doing anything. The call is made at most once.
    LaunchedEffect(canVerifyTokenState.value) {
        if (canVerifyTokenState.value) {
            // Set before the call so that when onFailure clears isVerifying, the derived condition
            // stays false and no second call starts.
            autoVerifyAttempted.value = true
            isVerifying.value = true
            authViewModel.verifyPasswordResetToken(
                email = email.value,
                token = token.value,
                onSuccess = { isVerifying.value = false; isTokenVerified.value = true },
                onFailure = { error -> isVerifying.value = false; generalError.value = error }
            )
        }
    }

    // Keyed on Unit, so it runs once each time the screen enters composition, and only in the
    // update flow.
    LaunchedEffect(Unit) {
        if (!isResetFlow.value) {
            try {
                MyApplication.authRepository.updateCurrentUser()
            } catch (e: Exception) {
                generalError.value = "Session expired. Please log in again."
                // showSnackbar suspends until the message is dismissed or times out, so the
                // navigation below waits for it.
                scope.launch {
                    snackbarHostState.showSnackbar(generalError.value ?: "Session error")
                    // popUpTo the graph id with inclusive clears the whole back stack, so back
                    // cannot return to this screen or earlier ones.
                    navController.navigate(Screen.Login.route) { popUpTo(navController.graph.id) { inclusive = true } }
                }
            }
        }
    }

    // After showSnackbar returns, setting null changes the key and re-runs this effect with
    // nothing to do. If a new message arrives while one is shown, the running effect is cancelled
    // and the new message takes its place.
    LaunchedEffect(generalError.value) {
        generalError.value?.let {
            // Drops focus from the text fields before the message is shown.
            focusManager.clearFocus()
            snackbarHostState.showSnackbar(it)
            generalError.value = null
        }
    }

    // Zero content insets leave the inner column to apply ime and navigation bar padding itself,
    // so neither is applied twice.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            VisualEyesTopBar(
                title = stringResource(R.string.update_pass),
                onNavigateBack = { navController.popBackStack() }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState, modifier = Modifier.navigationBarsPadding()) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp)
                .imePadding()
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Together with the 0.4 spacer at the bottom, this splits the free height 3 to 4. For
            // example, 700dp free gives 300dp above the content and 400dp below, placing it a
            // little above centre.
            Spacer(modifier = Modifier.weight(0.3f))

            Text(
                text = if (isResetFlow.value) "Reset Password" else "Update Password",
                style = MaterialTheme.typography.headlineLarge,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.padding(bottom = 12.dp)
            )

            // Branch order matters: the spinner replaces both forms while any check runs, then the
            // email form, then the password form. A reset flow whose token is not yet verified
            // never reaches the password fields.
            if (isVerifying.value) {
                Text(
                    text = "Verifying your reset link...",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onBackground,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(bottom = 24.dp)
                )
                CircularProgressIndicator()
            } else if (isResetFlow.value && needsEmailForReset.value && !isTokenVerified.value) {
                Text(
                    text = "Please enter your email address to reset your password",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onBackground,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(bottom = 24.dp)
                )

                VisualEyesEmailField(
                    value = email.value,
                    onValueChange = {
                        email.value = it
                        // Clear error when user starts typing
                        if (resetEmailError.value != null) {
                            resetEmailError.value = null
                        }
                    },
                    error = resetEmailError.value,
                    keyboardActions = KeyboardActions(
                        onDone = { focusManager.clearFocus() }
                    )
                )

                Spacer(modifier = Modifier.height(24.dp))

                VisualEyesPrimaryButton(
                    text = "Verify Reset Link",
                    onClick = {
                        when {
                            // Checks run in order and only the first failure sets an error. An
                            // empty email gets its own message before the pattern check, which
                            // would reject it anyway.
                            email.value.isEmpty() -> resetEmailError.value = "Please enter your email address"
                            !Patterns.EMAIL_ADDRESS.matcher(email.value).matches() ->
                                resetEmailError.value = "Please enter a valid email address"
                            else -> {
                                // needsEmailForReset stays true while the user types, so
                                // canVerifyTokenState stays false and the automatic check never
                                // fires on partial emails; this manual call is the only check in
                                // this branch.
                                isVerifying.value = true
                                authViewModel.verifyPasswordResetToken(
                                    email = email.value,
                                    token = token.value,
                                    onSuccess = {
                                        isVerifying.value = false
                                        isTokenVerified.value = true
                                        needsEmailForReset.value = false
                                    },
                                    onFailure = { error ->
                                        isVerifying.value = false
                                        generalError.value = error
                                    }
                                )
                            }
                        }
                    },
                    isLoading = isVerifying.value
                )
            } else if (!isResetFlow.value || isTokenVerified.value) {
                Text(
                    text = "Enter and confirm your new password",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onBackground,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(bottom = 24.dp)
                )

                // Password Field using VisualEyesPasswordField
                VisualEyesPasswordField(
                    value = password.value,
                    onValueChange = { password.value = it; if (passwordError.value != null) passwordError.value = null },
                    placeholder = "New Password",
                    errorMessage = passwordError.value,
                    keyboardActions = KeyboardActions(
                        onNext = { focusManager.moveFocus(FocusDirection.Down) }
                    )
                )

                Spacer(modifier = Modifier.height(20.dp))

                // Confirm Password Field using VisualEyesPasswordField
                VisualEyesPasswordField(
                    value = confirmPassword.value,
                    onValueChange = { confirmPassword.value = it; if (confirmError.value != null) confirmError.value = null },
                    placeholder = "Confirm Password",
                    errorMessage = confirmError.value,
                    keyboardActions = KeyboardActions(
                        onDone = { focusManager.clearFocus() }
                    )
                )

                Spacer(modifier = Modifier.height(24.dp))

                // Update Password Button using VisualEyesPrimaryButton
                VisualEyesPrimaryButton(
                    text = "Update Password",
                    onClick = {
                        // Validate before calling
                        when {
                            // Only one error is set per tap. For example, "abc12" has 5
                            // characters, so it fails the length check and the confirm field is
                            // not checked at all.
                            password.value.isEmpty() -> passwordError.value = "Password is required"
                            password.value.length < 6 -> passwordError.value = "Password must be at least 6 characters"
                            confirmPassword.value.isEmpty() -> confirmError.value = "Please confirm your password"
                            password.value != confirmPassword.value -> confirmError.value = "Passwords do not match"
                            else -> {
                                // No token is passed to updatePassword; the call receives only the
                                // new password.
                                isUpdating.value = true
                                authViewModel.updatePassword(
                                    newPassword = password.value,
                                    onSuccess = {
                                        isUpdating.value = false
                                        navController.navigate(Screen.Login.route) {
                                            // Clears the whole back stack so the login screen
                                            // becomes the root after a successful change.
                                            popUpTo(navController.graph.id) { inclusive = true }
                                        }
                                    },
                                    onFailure = { error ->
                                        isUpdating.value = false
                                        if (error.contains("invalid claim", ignoreCase = true) ||
                                            error.contains("missing sub claim", ignoreCase = true)
                                        ) {
                                            // Matching either phrase, case-insensitive, is treated
                                            // as an expired reset session. It bypasses
                                            // generalError so the snackbar finishes before
                                            // navigation. ForgotPassword is pushed without
                                            // popUpTo, so this screen stays on the back stack.
                                            scope.launch {
                                                snackbarHostState.showSnackbar("Your password reset session has expired. Please request a new reset link.")
                                                navController.navigate(Screen.ForgotPassword.route)
                                            }
                                        } else {
                                            // Any other failure goes through the shared snackbar
                                            // effect and leaves the user on this form to retry.
                                            generalError.value = error
                                        }
                                    }
                                )
                            }
                        }
                    },
                    isLoading = isUpdating.value
                )
            }
            // Bottom share of the free height; see the 0.3 spacer above for the split.
            Spacer(modifier = Modifier.weight(0.4f))
        }
    }
}


@Preview(showBackground = true)
@Composable
private fun UpdatePasswordScreenPreview() {
    VisualEyesTheme(darkTheme = true) {
    }
}

@Preview(showBackground = true)
@Composable
private fun ResetPasswordScreenPreview() {
    VisualEyesTheme(darkTheme = true) {
    }
}
