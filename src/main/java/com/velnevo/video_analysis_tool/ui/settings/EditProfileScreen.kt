/*
 * Shows the profile editor driven by EditProfileViewModel. Its state flows are collected into
 * Compose values, so each field shows the model's value and sends every keystroke back through an
 * update call. Saving, sign-out, purchase restore and deletion all run in the model, and the
 * screen only reads the busy flags to disable buttons or show loading. A picked image is copied to
 * a cache file before its path goes to the model for upload. The move to login is driven by the
 * model's navigateToLogin flag, which the screen consumes and then resets.
 */
package com.velnevo.video_analysis_tool.ui.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.ui.AppTheme
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.components.ProfilePicture
import com.velnevo.video_analysis_tool.ui.components.VisualEyesPasswordField
import com.velnevo.video_analysis_tool.ui.components.VisualEyesPrimaryButton
import java.io.File

/** Edits name, sport, organization, password and picture; restores purchases, deletes the account, signs out. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditProfileScreen(navController: NavController) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the state
    // survives recomposition instead of being rebuilt on each pass.
    val viewModel: EditProfileViewModel = viewModel()
    val context = LocalContext.current
    val name by viewModel.name.collectAsState()
    val email by viewModel.email.collectAsState()
    val sport by viewModel.sport.collectAsState()
    val organization by viewModel.organization.collectAsState()
    val password by viewModel.password.collectAsState()
    val picture by viewModel.profilePicturePath.collectAsState()
    val plan by viewModel.accountLevel.collectAsState()
    val saving by viewModel.isSaving.collectAsState()
    val error by viewModel.errorMessage.collectAsState()
    val deleting by viewModel.isDeletingAccount.collectAsState()
    val loggingOut by viewModel.isLoggingOut.collectAsState()
    val navigateToLogin by viewModel.navigateToLogin.collectAsState()
    // Local UI state for the delete confirmation. It is kept out of the model, and because plain
    // remember does not save it, a configuration change closes the dialog.
    var confirmDelete by remember { mutableStateOf(false) }

    // A picked image is copied into the app's cache and uploaded from there.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // The file name is fixed, so each pick overwrites the previous cached copy.
            val file = File(context.cacheDir, "profile_picture_pick.jpg")
            // The safe call skips copying when the resolver returns no stream. Each use block
            // closes its stream even if copyTo throws.
            context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            // The model receives a plain file path rather than the content Uri.
            viewModel.uploadProfilePicture(file.absolutePath)
        }
    }

    // The effect is keyed on the flag, so it restarts each time the flag changes. Resetting the
    // flag first means the rerun sees false and does nothing, so navigation happens once per
    // raise.
    LaunchedEffect(navigateToLogin) {
        if (navigateToLogin) {
            viewModel.resetNavigateToLogin()
            // popUpTo(0) pops the existing back stack, so pressing Back from login does not return
            // to this signed-in screen.
            navController.navigate(Screen.Login.route) { popUpTo(0) }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = EditProfileScreenSingletons.title,
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }, content = EditProfileScreenSingletons.backIcon) },
            )
        }
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Tapping the picture launches the system content picker limited to image MIME types.
            // The chosen Uri arrives in the picker callback above.
            ProfilePicture(onImageClick = { picker.launch("image/*") }, selectedImagePath = picture)
            Text(plan, color = AppTheme.colors.pending, style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(name, { viewModel.updateName(it) }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // Email is read-only and its change callback is empty, so the model's value cannot be
            // edited here.
            OutlinedTextField(email, {}, label = { Text("Email") }, readOnly = true, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(sport, { viewModel.updateSport(it) }, label = { Text("Sport") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(organization, { viewModel.updateOrganization(it) }, label = { Text("Organization") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            VisualEyesPasswordField(value = password, onValueChange = { viewModel.updatePassword(it) }, placeholder = "New password", modifier = Modifier.fillMaxWidth())
            // The message shows only while the model holds an error; null hides it.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // Both enabled and isLoading follow saving, so a second tap cannot start another save
            // while one runs. The screen pops back only when saveProfile invokes the lambda it is
            // given.
            VisualEyesPrimaryButton(
                text = "Save",
                onClick = { viewModel.saveProfile { navController.popBackStack() } },
                isLoading = saving,
                enabled = !saving,
            )
            // This button has no enabled guard, so every tap calls restorePurchases.
            TextButton(onClick = { viewModel.restorePurchases() }, content = EditProfileScreenSingletons.restorePurchasesLabel)
            // Disabled while loggingOut is true, so logout is not requested twice while one is
            // running.
            OutlinedButton(onClick = { viewModel.logout() }, enabled = !loggingOut, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }
            // This button only opens the confirmation. Deletion starts from the dialog below, and
            // the button is disabled while deleting is true.
            TextButton(onClick = { confirmDelete = true }, enabled = !deleting, content = EditProfileScreenSingletons.deleteAccountLabel)
        }
    }

    // The dialog is composed after the Scaffold, so it overlays the whole screen whenever
    // confirmDelete is true.
    if (confirmDelete) {
        // The confirm button hides the dialog before deleteAccount runs, so a second press cannot
        // reach it. Dismissing by Cancel, Back or an outside tap only clears the local flag.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = EditProfileScreenSingletons.deleteAccountDialogTitle,
            text = EditProfileScreenSingletons.deleteAccountDialogText,
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; viewModel.deleteAccount(context) }, content = EditProfileScreenSingletons.deleteAccountLabel)
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = EditProfileScreenSingletons.cancelLabel) },
        )
    }
}
