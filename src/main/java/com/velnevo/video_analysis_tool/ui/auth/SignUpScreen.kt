/*
 * Shows the sign-up screen and turns AuthViewModel state into navigation, snackbars and dialogs.
 * SignUpScreen collects the view model's sign-up and login state. Keyed effects then route to
 * profile setup, home or the paywall, or show a snackbar with the sign-up error. Local flags
 * switch between the panel of sign-in choices and the email form, and open the email-link dialog.
 * The helper composables below draw the tappable terms text, the logo, the "or" divider and the
 * email dialog used by the link flow.
 */
package com.velnevo.video_analysis_tool.ui.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.ui.AppTheme
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.VisualEyesTheme
import com.velnevo.video_analysis_tool.ui.getLinkStyle
import com.velnevo.video_analysis_tool.ui.components.VisualEyesEmailField
import com.velnevo.video_analysis_tool.ui.components.VisualEyesPasswordField
import com.velnevo.video_analysis_tool.ui.components.VisualEyesPrimaryButton
import com.velnevo.video_analysis_tool.ui.components.VisualEyesSocialButton

/**
 * Form values, errors, loading flags and results all live in the view model's state. The only
 * state kept here is which panel is shown and the text typed into the email dialog. Every
 * navigation away pops SignUp off the back stack.
 */
@Composable
fun SignUpScreen(
    navController: NavController,
    authViewModel: AuthViewModel = viewModel()
) {
    val focusManager = LocalFocusManager.current
    val context = LocalContext.current
    // remember keeps one SnackbarHostState across recompositions, so the error effect and the
    // Scaffold's SnackbarHost share the same host.
    val snackbarHostState = remember { SnackbarHostState() }

    // Local UI state for the email form and the email-link dialog.
    var showEmailForm by remember { mutableStateOf(false) }
    // True while the email-entry dialog is open. The button sets it and the dialog's callbacks
    // clear it.
    var showMagicLink by remember { mutableStateOf(false) }
    // Text typed in the email dialog. It is cleared each time the dialog opens, so an earlier
    // entry never shows up again.
    var magicLinkEmail by remember { mutableStateOf("") }

    // Each new state emitted by either flow recomposes the screen and can restart the
    // LaunchedEffects keyed on its fields.
    val signUpState by authViewModel.signUpUiState.collectAsState()
    val loginState by authViewModel.loginUiState.collectAsState()

    // Navigation happens only when signUpSuccess turns true. This route is for accounts created
    // with the email form.
    LaunchedEffect(signUpState.signUpSuccess) {
        // The effect also runs on first composition with the flag false. The check makes that run,
        // and any later change back to false, a no-op.
        if (signUpState.signUpSuccess) {
            navController.navigate(Screen.ProfileSetup.route) {
                // Inclusive popUpTo removes SignUp itself, so Back from the next screen does not
                // return here.
                popUpTo(Screen.SignUp.route) { inclusive = true }
            }
        }
    }

    // Once logged in: route based on profile/subscription status.
    LaunchedEffect(
        loginState.loginSuccess,
        loginState.needsProfileSetup,
        loginState.isSubscriptionTested
    ) {
        // Profile setup wins over subscription status. With loginSuccess=true,
        // needsProfileSetup=true and isSubscriptionTested=false, the route is ProfileSetup, not
        // Paywall. Nothing happens while loginSuccess is false.
        if (loginState.loginSuccess && loginState.needsProfileSetup) {
            navController.navigate(Screen.ProfileSetup.route) {
                popUpTo(Screen.SignUp.route) { inclusive = true }
            }
        } else if (loginState.loginSuccess && !loginState.needsProfileSetup) {
            // A when over a nullable Boolean with null, true and false branches covers every
            // value, so no else is needed.
            when (loginState.isSubscriptionTested) {
                // A null subscription status means it is not known yet, so this run does nothing.
                // isSubscriptionTested is one of the effect keys, so the effect runs again once
                // it becomes true or false and routes then.
                null -> return@LaunchedEffect
                true -> navController.navigate(Screen.Home.route) {
                    popUpTo(Screen.SignUp.route) { inclusive = true }
                }
                false -> navController.navigate(Screen.Paywall.route) {
                    popUpTo(Screen.SignUp.route) { inclusive = true }
                }
            }
        }
    }

    // Keyed on the message text. A new message cancels the running effect, and with it any
    // snackbar still showing, before the new one is shown. The same message emitted twice in a row
    // does not restart the effect.
    LaunchedEffect(signUpState.errorMessage) {
        // A null message means there is no error, so this run ends without showing anything.
        val message = signUpState.errorMessage ?: return@LaunchedEffect
        // Focus is taken off the text fields before the snackbar appears, which lets the keyboard
        // close.
        focusManager.clearFocus()
        // showSnackbar suspends until the snackbar is dismissed or times out.
        snackbarHostState.showSnackbar(message)
    }

    // imePadding shrinks the content when the keyboard opens, so the fields stay above it.
    // navigationBarsPadding keeps the snackbar clear of the system navigation bar.
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        snackbarHost = {
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier.navigationBarsPadding()
            )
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
            // The weighted children split the leftover height in proportion to their weights.
            // These are this spacer, AuthLogo's box, the 0.10 spacer and the 0.3 spacer, 0.70 in
            // total. So this spacer gets 0.15/0.70, about 21%, and the bottom spacer about 43%.
            Spacer(modifier = Modifier.weight(0.15f))

            // Logo variant matching the current theme.
            AuthLogo()

            Spacer(modifier = Modifier.weight(0.10f))

            Text(
                text = "Create your account",
                modifier = Modifier.padding(bottom = 12.dp),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineLarge
            )
            Text(
                text = "Start analyzing video like a pro.",
                modifier = Modifier.padding(bottom = 36.dp),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleSmall
            )

            // The email form replaces the whole panel of sign-in choices. No control on this
            // screen sets showEmailForm back to false.
            if (!showEmailForm) {
                // The context is read here, during composition, because composition locals cannot
                // be read inside the click callbacks that use it.
                val localContext = LocalContext.current
                VisualEyesSocialButton(
                    label = "Continue with Google",
                    onClick = { authViewModel.loginWithGoogle(localContext) },
                    iconContent = {
                        Image(painter = painterResource(R.drawable.ic_google), contentDescription = "Google")
                    },
                    isLoading = signUpState.isLoading
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Having trouble with Google Sign-In? Use Email Link instead",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The email is cleared before the dialog opens, so every open starts with an empty
                // field.
                VisualEyesSocialButton(
                    label = "Sign up with Email Link",
                    onClick = {
                        magicLinkEmail = ""
                        showMagicLink = true
                    },
                    iconContent = {
                        Icon(imageVector = Icons.Default.Email, contentDescription = "Email")
                    },
                    isLoading = loginState.isMagicLinkLoading
                )

                if (showMagicLink) {
                    // The trailing lambda is onSend. It closes this dialog, then asks the view
                    // model to send a code to the typed address. Whether the code dialog appears
                    // depends on loginState.magicLinkSent, not on local state.
                    MagicLinkEmailDialog("Sign up with Email Link", magicLinkEmail, { magicLinkEmail = it }, { showMagicLink = false }) {
                        showMagicLink = false
                        authViewModel.sendMagicLink(magicLinkEmail)
                    }
                }

                // The code dialog stays up as long as the view model reports magicLinkSent. Its
                // callbacks check the entered code, dismiss the flow, or send again to the address
                // the view model holds rather than the local text.
                if (loginState.magicLinkSent) {
                    MagicLinkOtpDialog(
                        loginState.magicLinkEmail,
                        loginState.isMagicLinkLoading,
                        loginState.magicLinkError,
                        { otpCode -> authViewModel.verifyMagicLinkOtp(localContext, otpCode) },
                        { authViewModel.dismissMagicLink() },
                        { authViewModel.sendMagicLink(loginState.magicLinkEmail) }
                    )
                }

                Spacer(modifier = Modifier.height(24.dp))

                // Draws the divider between the social buttons and the email sign-up button.
                OrDivider()

                Spacer(modifier = Modifier.height(24.dp))

                Row {
                    VisualEyesPrimaryButton(
                        text = "Sign up with Email",
                        onClick = { showEmailForm = true }
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))
                // The terms text appears under both panels, so the same notice shows whichever way
                // the user signs up.
                TermsAndPrivacyText(localContext)
            } else {
                // Email sign-up form.
                VisualEyesEmailField(
                    value = signUpState.email,
                    onValueChange = { authViewModel.updateSignUpEmail(it) },
                    error = signUpState.emailError,
                    keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) })
                )
                Spacer(modifier = Modifier.height(20.dp))

                // Next on the email field and on this field moves focus down, so the keyboard
                // steps through email, password, then confirm.
                VisualEyesPasswordField(
                    value = signUpState.password,
                    onValueChange = { authViewModel.updateSignUpPassword(it) },
                    errorMessage = signUpState.passwordError,
                    keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
                    imeAction = ImeAction.Next
                )
                Spacer(modifier = Modifier.height(20.dp))

                // helperText is passed as an empty string and no error is passed, so this field
                // shows no message of its own. Done clears focus and closes the keyboard.
                VisualEyesPasswordField(
                    value = signUpState.confirmPassword,
                    onValueChange = { authViewModel.updateSignUpConfirmPassword(it) },
                    placeholder = "Confirm Password",
                    helperText = "",
                    keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                    imeAction = ImeAction.Done
                )
                Spacer(modifier = Modifier.height(24.dp))

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // signUp reads the entered values from the view model's state. Its outcome
                    // comes back only through signUpSuccess or errorMessage, which the effects
                    // above handle.
                    VisualEyesPrimaryButton(
                        text = "Create Account",
                        onClick = { authViewModel.signUp(context) },
                        isLoading = signUpState.isLoading
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))
                // This branch passes the outer context, taken at the top of the screen.
                TermsAndPrivacyText(context)
            }

            // This spacer, with the largest weight, pushes the log-in prompt toward the bottom
            // edge.
            Spacer(modifier = Modifier.weight(0.3f))

            Row(
                modifier = Modifier.padding(bottom = 24.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Already have a VisualEyes account? ",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = "Log In",
                    modifier = Modifier.clickable {
                        // Going to Login also removes SignUp from the back stack, so Back from
                        // Login does not come back here.
                        navController.navigate(Screen.Login.route) {
                            popUpTo(Screen.SignUp.route) { inclusive = true }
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
 * The string annotations mark the two linked phrases. A tap is turned into a character index, and
 * that index is checked against those annotations. A tap on a linked phrase opens its URL with an
 * ACTION_VIEW intent.
 */
@Composable
private fun TermsAndPrivacyText(context: android.content.Context) {
    val onBackground = MaterialTheme.colorScheme.onBackground
    val privacyText = buildAnnotatedString {
        withStyle(SpanStyle(color = onBackground)) {
            append("By creating an account, you agree to VisualEyes ")
        }
        // Everything appended between this push and the matching pop() carries the "URL"
        // annotation. Here that is the "Terms of Service" span only.
        pushStringAnnotation(
            tag = "URL",
            annotation = "https://www.company.example/terms-and-conditions/"
        )
        withStyle(
            SpanStyle(
                color = onBackground,
                textDecoration = TextDecoration.Underline
            )
        ) {
            append("Terms of Service")
        }
        // Closing the annotation here keeps " and " out of the link. Without it, the annotation
        // would run on to the end of the string.
        pop()
        withStyle(SpanStyle(color = onBackground)) {
            append(" and ")
        }
        pushStringAnnotation(
            tag = "URL",
            annotation = "https://www.company.example/privacy-policy/"
        )
        withStyle(
            SpanStyle(
                color = onBackground,
                textDecoration = TextDecoration.Underline
            )
        ) {
            append("Privacy Policy")
        }
        // Closes the privacy annotation, so the final "." is not part of the link.
        pop()
        withStyle(SpanStyle(color = onBackground)) {
            append(".")
        }
    }

    // AnnotatedString click handling needs an explicit hit test in Compose.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    Text(
        text = privacyText,
        textAlign = TextAlign.Start,
        style = MaterialTheme.typography.bodySmall,
        onTextLayout = { layout = it },
        modifier = Modifier
            .fillMaxWidth()
            .pointerInput(Unit) {
                // pointerInput is keyed on Unit, so the tap detector is not restarted on
                // recomposition. It reads the layout state afresh on each tap.
                detectTapGestures { offset: Offset ->
                    val result = layout ?: return@detectTapGestures
                    // The tap position maps to a character index. With start and end both equal to
                    // that index, only annotations whose range covers it are returned. A tap
                    // inside "Privacy Policy" finds that annotation, while a tap on " and " finds
                    // none.
                    val position = result.getOffsetForPosition(offset)
                    val annotation = privacyText
                        .getStringAnnotations(tag = "URL", start = position, end = position)
                        .firstOrNull()
                    if (annotation != null) {
                        // Opens the annotation's URL with whatever app handles ACTION_VIEW for it.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(annotation.item)))
                    }
                }
            }
    )
}

/** The logo in the weighted slot at the top of the sign-in screens. */
@Composable
internal fun ColumnScope.AuthLogo() {
    // As a ColumnScope extension this can only be used inside a Column. Its box takes a weight of
    // 0.15 of that Column's leftover height, alongside the caller's weighted spacers.
    Box(
        modifier = Modifier
            .weight(0.15f)
            .fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // Uses the white logo when the app theme reports dark colors, and the standard logo
        // otherwise.
        val logoRes = if (AppTheme.colors.isDark) R.drawable.ve_logo_white else R.drawable.ve_logo
        // The image fills 60% of the box width and is centered by the box's alignment.
        Image(
            painter = painterResource(logoRes),
            contentDescription = "VisualEyes logo",
            modifier = Modifier.fillMaxWidth(0.60f)
        )
    }
}

/** A thin line either side of "or", between two ways to sign in. */
@Composable
internal fun OrDivider() {
    // Each divider has a weight of 1, so the two lines split the width left after the "or" text
    // equally. The 8dp padding on the inner side of each line keeps a gap around the word.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        HorizontalDivider(
            modifier = Modifier
                .weight(1f)
                .padding(end = 8.dp),
            thickness = 1.dp,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f)
        )
        Text(
            text = "or",
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )
        HorizontalDivider(
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp),
            thickness = 1.dp,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f)
        )
    }
}

/** Asks for the email that a sign-in code is sent to; Login and Sign up both open it. */
@Composable
internal fun MagicLinkEmailDialog(
    title: String,
    email: String,
    onEmailChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onSend: () -> Unit
) {
    // A tap outside, Back and Cancel all call onDismiss. Send stays disabled while the field is
    // empty, but any non-empty text is accepted here with no format check.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                Text(
                    text = "Enter your email and we'll send you a code to sign in.",
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(16.dp))
                OutlinedTextField(
                    value = email,
                    onValueChange = onEmailChange,
                    label = { Text("Email") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = onSend,
                enabled = email.isNotEmpty()
            ) { Text("Send code") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}

@Preview
@Composable
private fun SignUpScreenPreview() {
    // Passes true to VisualEyesTheme. The screen gets a new NavController and the default
    // viewModel() for its AuthViewModel.
    VisualEyesTheme(true) {
        SignUpScreen(navController = rememberNavController())
    }
}
