/*
 * Drives sign-in from the loginUiState flow on AuthViewModel. Fields and buttons forward input and
 * actions to the ViewModel, and LaunchedEffects watch the state for outcomes. A successful login,
 * a skipped sign-in, an error message or a magic-link change each triggers its own effect, which
 * either navigates away with this screen removed from the back stack or shows a snackbar. The
 * email-link path has two steps: a local dialog collects the address and calls sendMagicLink, then
 * the code dialog stays up while magicLinkSent is set.
 */
package com.velnevo.video_analysis_tool.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.getLinkStyle
import com.velnevo.video_analysis_tool.ui.components.VisualEyesEmailField
import com.velnevo.video_analysis_tool.ui.components.VisualEyesPasswordField
import com.velnevo.video_analysis_tool.ui.components.VisualEyesPrimaryButton
import com.velnevo.video_analysis_tool.ui.components.VisualEyesSocialButton

/**
 * Log in with email and password, Google or an emailed code; links to password reset and sign-up,
 * and a way to use the app without an account. Routes as SignUpScreen does once signed in.
 */
@Composable
fun LoginScreen(
    navController: NavController,
    authViewModel: AuthViewModel = viewModel()
) {
    val focusManager = LocalFocusManager.current
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    var showMagicLink by remember { mutableStateOf(false) }
    var magicLinkEmail by remember { mutableStateOf("") }

    // The State holder is kept next to its delegated value because showMagicLinkError receives the
    // holder itself rather than a snapshot.
    val loginStateHolder = authViewModel.loginUiState.collectAsState()
    val loginState by loginStateHolder

    // The effect is keyed on the three fields the route depends on, so it reruns when the
    // subscription result arrives after login succeeds. Profile setup takes priority over the
    // subscription check. A null isSubscriptionTested makes the effect return and wait for the
    // next change. Example: loginSuccess true, needsProfileSetup false and isSubscriptionTested
    // false leads to Paywall.
    LaunchedEffect(loginState.loginSuccess, loginState.needsProfileSetup, loginState.isSubscriptionTested) {
        if (!loginState.loginSuccess) return@LaunchedEffect
        val destination = when {
            loginState.needsProfileSetup -> Screen.ProfileSetup.route
            loginState.isSubscriptionTested == true -> Screen.Home.route
            loginState.isSubscriptionTested == false -> Screen.Paywall.route
            else -> return@LaunchedEffect
        }
        // Popping up to Login inclusive removes this screen, so pressing back from the destination
        // does not return here.
        navController.navigate(destination) {
            popUpTo(Screen.Login.route) { inclusive = true }
        }
    }

    // Skipping sign-in goes straight to Home, with no profile-setup or subscription check.
    LaunchedEffect(loginState.skippedSignIn) {
        if (loginState.skippedSignIn) {
            navController.navigate(Screen.Home.route) {
                popUpTo(Screen.Login.route) { inclusive = true }
            }
        }
    }

    // Because the effect is keyed on the message text, the same text set twice in a row does not
    // show a second snackbar. Focus is cleared first so the fields lose focus before the message
    // appears.
    LaunchedEffect(loginState.errorMessage) {
        val message = loginState.errorMessage ?: return@LaunchedEffect
        focusManager.clearFocus()
        snackbarHostState.showSnackbar(message)
    }

    // This reruns whenever the magic-link error or the sent flag changes. What gets shown is
    // decided inside showMagicLinkError from the holder's current value.
    LaunchedEffect(loginState.magicLinkError, loginState.magicLinkSent) {
        showMagicLinkError(snackbarHostState, loginStateHolder)
    }

    // imePadding on the Scaffold lifts the content and the snackbar above the soft keyboard.
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState, modifier = Modifier.navigationBarsPadding())
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The weighted spacers (0.15, 0.10 and 0.3 below) split the leftover height, while the
            // fixed-height spacers keep their size.
            Spacer(modifier = Modifier.weight(0.15f))

            AuthLogo()

            Spacer(modifier = Modifier.weight(0.10f))

            Text(
                text = "Welcome back",
                modifier = Modifier.padding(bottom = 36.dp),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineLarge
            )

            // Next on the email keyboard moves focus down to the password field. Done there only
            // clears focus and does not submit.
            VisualEyesEmailField(
                value = loginState.email,
                onValueChange = { authViewModel.updateLoginEmail(it) },
                error = loginState.emailError,
                keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) })
            )
            Spacer(modifier = Modifier.height(20.dp))

            VisualEyesPasswordField(
                value = loginState.password,
                onValueChange = { authViewModel.updateLoginPassword(it) },
                errorMessage = loginState.passwordError,
                helperText = "",
                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                imeAction = ImeAction.Done
            )

            Text(
                text = "Forgot password?",
                modifier = Modifier
                    .align(Alignment.End)
                    .clickable { navController.navigate(Screen.ForgotPassword.route) }
                    .padding(vertical = 12.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.getLinkStyle()
            )

            Row {
                // The email and Google buttons get the same loginState.isLoading flag, so both
                // reflect a login started by either one.
                VisualEyesPrimaryButton(
                    text = "Log In",
                    onClick = { authViewModel.loginWithEmailPassword(context) },
                    isLoading = loginState.isLoading
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            OrDivider()

            Spacer(modifier = Modifier.height(24.dp))

            VisualEyesSocialButton(
                label = "Continue with Google",
                onClick = { authViewModel.loginWithGoogle(context) },
                iconContent = {
                    Image(painter = painterResource(R.drawable.ic_google), contentDescription = "Google")
                },
                isLoading = loginState.isLoading
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Opens the address dialog prefilled with the email field's current text. It is a
            // separate copy, so edits in the dialog do not change the login field.
            VisualEyesSocialButton(
                label = "Log in with Email Link",
                onClick = {
                    magicLinkEmail = loginState.email
                    showMagicLink = true
                },
                iconContent = {
                    Icon(imageVector = Icons.Default.Email, contentDescription = "Email")
                },
                isLoading = loginState.isMagicLinkLoading
            )

            if (showMagicLink) {
                // The trailing lambda is the send action. It closes this dialog before calling
                // sendMagicLink, and the code dialog below takes over once the ViewModel sets
                // magicLinkSent.
                MagicLinkEmailDialog("Log in with Email Link", magicLinkEmail, { magicLinkEmail = it }, { showMagicLink = false }) {
                    showMagicLink = false
                    authViewModel.sendMagicLink(magicLinkEmail)
                }
            }

            // Verify, cancel and resend all go through the ViewModel. Resend uses the address
            // stored in the state, not the local magicLinkEmail.
            if (loginState.magicLinkSent) {
                MagicLinkOtpDialog(
                    loginState.magicLinkEmail,
                    loginState.isMagicLinkLoading,
                    loginState.magicLinkError,
                    { otpCode -> authViewModel.verifyMagicLinkOtp(context, otpCode) },
                    { authViewModel.dismissMagicLink() },
                    { authViewModel.sendMagicLink(loginState.magicLinkEmail) }
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // This only asks the ViewModel to mark sign-in as skipped; the skippedSignIn effect
            // above does the navigation.
            Text(
                text = "Continue without an account",
                modifier = Modifier
                    .clickable { authViewModel.skipSignIn() }
                    .padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodySmall
            )

            Spacer(modifier = Modifier.weight(0.3f))

            Row(
                modifier = Modifier.padding(bottom = 24.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Don't have a VisualEyes account? ",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = "Sign Up",
                    modifier = Modifier.clickable {
                        // Sign-up replaces login on the back stack, so pressing back from sign-up
                        // does not return here.
                        navController.navigate(Screen.SignUp.route) {
                            popUpTo(Screen.Login.route) { inclusive = true }
                        }
                    },
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.getLinkStyle()
                )
            }
        }
    }
}

/**
 * Entry of the 6-digit code mailed by sendMagicLink. Shared with SignUpScreen, which passes its
 * arguments in this order.
 */
@Composable
internal fun MagicLinkOtpDialog(
    email: String,
    loading: Boolean,
    error: String?,
    onVerify: (String) -> Unit,
    onDismiss: () -> Unit,
    onResend: () -> Unit
) {
    // The typed code is local to the dialog and starts empty each time the dialog enters
    // composition.
    var code by remember { mutableStateOf("") }
    // While loading, outside taps and back are ignored and Cancel and Resend are disabled, so a
    // verification in progress cannot be abandoned from this dialog.
    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        title = { Text("Enter your code") },
        text = {
            Column {
                Text(
                    text = "We sent a 6-digit code to $email.",
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(16.dp))
                // Input is reduced to its digits and cut to six, so pasting "12-34 56 7" leaves
                // "123456". Verify is enabled only at exactly six digits.
                OutlinedTextField(
                    value = code,
                    onValueChange = { input -> code = input.filter { it.isDigit() }.take(6) },
                    label = { Text("Code") },
                    singleLine = true,
                    isError = error != null,
                    supportingText = error?.let { { Text(it) } },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth()
                )
                TextButton(onClick = onResend, enabled = !loading) { Text("Resend code") }
            }
        },
        confirmButton = {
            TextButton(onClick = { onVerify(code) }, enabled = !loading && code.length == 6) {
                if (loading) CircularProgressIndicator(modifier = Modifier.height(16.dp)) else Text("Verify")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !loading) {
                Text("Cancel", textAlign = TextAlign.Center)
            }
        }
    )
}
