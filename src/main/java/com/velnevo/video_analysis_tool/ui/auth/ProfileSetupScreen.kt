/*
 * Collects a name, sport, organization and optional profile picture, then saves them as the
 * signed-in user's profile and moves on to the paywall or home screen. Picking a picture first
 * checks the version-specific read permission, then copies the chosen content into a cache file
 * off the main thread and keeps its path in state. Continue validates the name, resolves the auth
 * user id, and creates or updates the user record. It then uploads the picture, clears the
 * NEEDS_PROFILE_SETUP flag, logs analytics and navigates with the back stack cleared.
 * PendingOnboardingSelections is shared state here: it supplies the prefill values, the role and
 * any pending connection code, and the role is cleared once the profile is saved.
 */
package com.velnevo.video_analysis_tool.ui.auth

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.supabase.ProfileLoad
import com.velnevo.video_analysis_tool.supabase.VisualEyesUser
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.VisualEyesTheme
import com.velnevo.video_analysis_tool.ui.components.ProfilePicture
import com.velnevo.video_analysis_tool.ui.components.VisualEyesTextField
import com.velnevo.video_analysis_tool.ui.components.VisualEyesTopBar
import com.velnevo.video_analysis_tool.ui.onboarding.PendingOnboardingSelections
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.util.Date
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ProfileSetupScreen(navController: NavController) {
    val focusManager = LocalFocusManager.current
    val scrollState = rememberScrollState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Wrapped in remember so the snapshot is read once per composition entry and a later change to
    // the singleton cannot reset the prefilled fields on recomposition.
    val coachProfileSnapshot = remember { PendingOnboardingSelections.coachProfileSnapshot }

    // Form state
    var name by remember { mutableStateOf("") }
    // Sport and organization start from the snapshot when one exists, falling back to empty, while
    // the name field always starts empty.
    var sport by remember { mutableStateOf(coachProfileSnapshot?.sport ?: "") }
    var organization by remember { mutableStateOf(coachProfileSnapshot?.organization ?: "") }
    // Null means no error; only onContinue sets it, and any edit to the name clears it again.
    var nameError by remember { mutableStateOf<String?>(null) }
    // Holds the absolute path of the cached copy rather than the content URI, because the upload
    // step later reads from this path.
    var selectedImagePath by remember { mutableStateOf<String?>(null) }
    // Drives the spinner in the button and blocks a second submit while the save coroutine is
    // running.
    var isLoading by remember { mutableStateOf(false) }

    // Keyed on Unit, so the step-viewed event fires once each time the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        MyApplication.logAnalyticsEvent(
            AnalyticsEvent.OnboardingStepViewed,
            Bundle().apply { putString("step", "profile_setup") }
        )
    }

    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let {
            // The copy runs in a coroutine with the file work on Dispatchers.IO; the state write
            // after withContext returns runs back on the composition scope.
            scope.launch {
                try {
                    val path = withContext(Dispatchers.IO) {
                        // openInputStream can return null, in which case path is null and any
                        // previously selected image stays in place.
                        context.contentResolver.openInputStream(it)?.use { input ->
                            val tempFile = File(context.cacheDir, "temp_profile_${System.currentTimeMillis()}.jpg")
                            // Both use blocks close their streams even if copyTo throws, and the
                            // timestamped file name gives each pick its own cache file.
                            tempFile.outputStream().use { output -> input.copyTo(output) }
                            tempFile.absolutePath
                        }
                    }
                    if (path != null) selectedImagePath = path
                } catch (e: IOException) {
                    SentryLogcatAdapter.e("ProfileSetup", "Image selection failed", e)
                    Toast.makeText(context, "Couldn't load the selected image", Toast.LENGTH_SHORT).show()
                } catch (e: SecurityException) {
                    SentryLogcatAdapter.e("ProfileSetup", "Image selection failed", e)
                    Toast.makeText(context, "Couldn't load the selected image", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // Reached only after the user grants the permission, so a grant goes straight on to
            // the picker without a second tap.
            galleryLauncher.launch("image/*")
        } else {
            Toast.makeText(context, "Permission denied to access gallery", Toast.LENGTH_SHORT).show()
        }
    }

    // On API 33 (TIRAMISU) and above this checks READ_MEDIA_IMAGES, and below it checks
    // READ_EXTERNAL_STORAGE. For example, API 34 checks the media permission. If the permission is
    // already held, the gallery opens directly; otherwise the request launcher opens the gallery
    // once the permission is granted.
    val pickImage = {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            galleryLauncher.launch("image/*")
        } else {
            permissionLauncher.launch(permission)
        }
    }

    // The label lets the early returns leave only this handler, and not the enclosing composable.
    val onContinue: () -> Unit = continueHandler@{
        // Together with the isLoading assignment below, this ignores repeat taps while a save is
        // in flight.
        if (isLoading) return@continueHandler

        // Whitespace-only input such as "   " trims to empty, so it shows the error instead of
        // saving.
        val trimmedName = name.trim()
        if (trimmedName.isEmpty()) {
            nameError = "Please enter your name"
            return@continueHandler
        }

        // Set before the coroutine starts, so a second tap that lands before the coroutine runs is
        // already rejected.
        isLoading = true
        scope.launch {
            try {
                // If no user is cached, the repository is refreshed once before the screen gives
                // up and asks the user to sign in again.
                var userId = MyApplication.authRepository.currentUser?.id
                if (userId == null) {
                    MyApplication.authRepository.updateCurrentUser()
                    userId = MyApplication.authRepository.currentUser?.id
                }
                if (userId == null) {
                    Toast.makeText(context, "No authenticated user found. Please sign in again.", Toast.LENGTH_LONG).show()
                    return@launch
                }

                // Three outcomes matter here: null means the lookup failed and aborts with a
                // connection toast, false creates a new record, and true updates the existing one.
                val exists = MyApplication.userRepository.doesUserExist(context, userId)
                if (exists == null) {
                    Toast.makeText(context, "Couldn't reach your account. Check your connection and try again.", Toast.LENGTH_LONG).show()
                    return@launch
                }

                // May be null. A new user then gets an empty accountType, and an existing user
                // keeps the stored accountType unless this value is non-blank.
                val authoritativeRole = PendingOnboardingSelections.selectedRole

                val visualEyesUser: VisualEyesUser
                if (!exists) {
                    // The new record starts with an empty picture and an update time in epoch
                    // milliseconds, and organization and sport are set after construction from the
                    // trimmed field values.
                    visualEyesUser = VisualEyesUser(
                        userID = userId,
                        email = MyApplication.authRepository.currentUser?.email ?: "",
                        displayName = name.trim(),
                        accountType = authoritativeRole ?: "",
                        profilePicture = "",
                        _updatedAt = Date().time
                    ).apply { this.organization = organization.trim(); this.sport = sport.trim() }
                    MyApplication.userRepository.createUser(visualEyesUser)
                } else {
                    // Existing user - update with profile data
                    val profileLoad = MyApplication.userRepository.getUser(context, userId)
                    // Any ProfileLoad result other than Loaded aborts the save with a toast,
                    // leaving the existing record untouched.
                    visualEyesUser = (profileLoad as? ProfileLoad.Loaded)?.user ?: run {
                        Toast.makeText(context, "Couldn't load your profile. Check your connection and try again.", Toast.LENGTH_LONG).show()
                        return@launch
                    }

                    visualEyesUser.displayName = name.trim()
                    visualEyesUser.organization = organization.trim()
                    visualEyesUser.sport = sport.trim()
                    if (!authoritativeRole.isNullOrBlank()) {
                        visualEyesUser.accountType = authoritativeRole
                    }
                    // The timestamp is refreshed on every update, whether or not any field
                    // actually changed.
                    visualEyesUser.updatedAt = Date()
                    MyApplication.userRepository.updateUser(visualEyesUser)
                }

                // Profile persisted — drop the in-memory role selection
                PendingOnboardingSelections.clearRoleSelection()

                // The same object is stored as the in-memory current user before the picture
                // upload, so setting profilePicture below is also visible through the repository's
                // current user.
                MyApplication.userRepository.currentUser = visualEyesUser

                // Upload profile picture if selected
                selectedImagePath?.let { path ->
                    val imageUrl = MyApplication.userRepository.uploadProfilePicture(path, userId)
                    // The saved profile is written a second time, now carrying the uploaded image
                    // URL. If the upload throws, the profile stays saved, but the setup flag is
                    // not cleared and no navigation happens.
                    visualEyesUser.profilePicture = imageUrl
                    MyApplication.userRepository.updateUser(visualEyesUser)
                }

                // Check for pending connection code
                val hasPendingCode = !PendingOnboardingSelections.pendingConnectionCode.isNullOrBlank()

                // Clear the profile setup flag
                MyApplication.sharedPrefsEditor.putBoolean("NEEDS_PROFILE_SETUP", false).apply()

                // Logged only after the profile writes and the flag update have succeeded, so a
                // failed save never records the step as completed.
                MyApplication.logAnalyticsEvent(
                    AnalyticsEvent.OnboardingStepCompleted,
                    android.os.Bundle().apply { putString("step", "profile_setup") }
                )

                // Route based on subscription status
                val isSubscribed = MyApplication.checkSubscriptionStatus(userId)
                // Only an unsubscribed user with no pending connection code goes to the paywall.
                // For example, unsubscribed with a code goes to Home, and subscribed with no code
                // also goes to Home.
                val destination = when {
                    !isSubscribed && !hasPendingCode -> Screen.Paywall.route
                    else -> Screen.Home.route
                }

                navController.navigate(destination) {
                    // Popping up to and including the start destination removes the onboarding
                    // screens, so Back from the destination does not return here.
                    popUpTo(navController.graph.startDestinationId) { inclusive = true }
                }
            } catch (e: Exception) {
                // Any exception from the steps above ends up here, with the message shown to the
                // user; writes completed before the failing call are kept.
                SentryLogcatAdapter.e("ProfileSetup", "Profile setup failed", e)
                Toast.makeText(context, "Something went wrong: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                // Runs on every exit, including the early return@launch paths, so the button is
                // always re-enabled.
                isLoading = false
            }
        }
    }

    // Window insets are zeroed here because the Column applies IME and navigation-bar padding
    // itself.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            VisualEyesTopBar(
                title = stringResource(id = R.string.complete_profile),
                onNavigateBack = { navController.popBackStack() }
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp)
                .verticalScroll(scrollState)
                .imePadding()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(12.dp))

            // Profile picture
            ProfilePicture(
                onImageClick = pickImage,
                selectedImagePath = selectedImagePath
            )

            Spacer(modifier = Modifier.height(24.dp))

            Text(
                text = "Complete your profile. This ensures clear identification for better connections.",
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onBackground,
                textAlign = TextAlign.Start,
                style = MaterialTheme.typography.bodySmall
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Name field
            VisualEyesTextField(
                value = name,
                onValueChange = {
                    name = it
                    nameError = null
                },
                placeholderText = "Name",
                imeAction = ImeAction.Next,
                keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
                isError = nameError != null,
                errorText = nameError
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Sport field
            VisualEyesTextField(
                value = sport,
                onValueChange = { sport = it },
                placeholderText = "Sport",
                imeAction = ImeAction.Next,
                keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) })
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Organization field
            VisualEyesTextField(
                value = organization,
                onValueChange = { organization = it },
                placeholderText = "School / Team",
                imeAction = ImeAction.Done,
                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() })
            )

            Spacer(modifier = Modifier.weight(1f))

            // Bottom bar with info text and next button
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "You will be able to update this information later in the settings",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onBackground,
                    textAlign = TextAlign.Start,
                    style = MaterialTheme.typography.bodySmall
                )

                Spacer(modifier = Modifier.width(16.dp))

                // The button shows the spinner in place of the arrow icon while isLoading is true,
                // and taps during that time are dropped by the guard in onContinue.
                FloatingActionButton(
                    onClick = onContinue,
                    shape = CircleShape,
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = Color(0xFFFFFFFF)
                ) {
                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Icon(Icons.AutoMirrored.Filled.ArrowForward, "Continue")
                    }
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun ProfileSetupScreenPreview() {
    VisualEyesTheme(darkTheme = true) {
        // Runs the real screen with a fresh nav controller, so the preview shows the empty form
        // with no snapshot prefill unless the onboarding singleton already holds values.
        ProfileSetupScreen(navController = rememberNavController())
    }
}
