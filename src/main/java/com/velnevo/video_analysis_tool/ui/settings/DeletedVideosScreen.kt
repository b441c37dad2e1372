/*
 * Lists the deleted cloud videos held by DeletedVideosViewModel and lets the user recover one. The
 * list holds the banner, an upgrade button for users who are not premium, a recovery card, one row
 * per video keyed by its cloud id, and an empty-state line once loading has ended. A bottom sheet
 * shows while the view model has both showRecoverSheet and selectedVideo set. Its Recover button
 * calls recoverVideo, and its close and cancel buttons launch dismiss helpers. A snackbar shows
 * the view model's message and is styled as an error when the message starts with "Failed".
 */
package com.velnevo.video_analysis_tool.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.ui.AppTheme
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.components.ShowSnackbar
import com.velnevo.video_analysis_tool.ui.home.SnackbarType
import kotlinx.coroutines.launch

/** Cloud videos deleted in the last 30 days, each recoverable through a confirmation sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeletedVideosScreen(navController: NavController) {
    val viewModel: DeletedVideosViewModel = viewModel()
    val state by viewModel.uiState.collectAsState()
    // Starts from the current isPremium value so the first frame is right, then follows the flow;
    // once premium turns on, the upgrade button goes.
    val isPremium by MyApplication.isPremiumFlow().collectAsState(MyApplication.isPremium)

    Scaffold(
        topBar = {
            TopAppBar(
                title = titleLambda,
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }, content = backIconLambda) },
            )
        }
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            val videos = state.videos
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item(content = infoBannerLambda)
                if (!isPremium) {
                    item {
                        Button(
                            onClick = { navController.navigate(Screen.Paywall.route) },
                            colors = ButtonDefaults.buttonColors(containerColor = AppTheme.colors.primaryButton),
                            modifier = Modifier.fillMaxWidth(),
                            content = upgradeTextLambda,
                        )
                    }
                }
                item { Card(modifier = Modifier.fillMaxWidth(), content = recoveryCardLambda) }
                // Built once per composition of the list and shared by every row index.
                val content = DeletedVideoItemContent(videos, viewModel)
                // Rows are keyed by cloudId, so each row keeps its state with its video when the
                // list changes; cloud ids must be distinct, because LazyColumn requires unique
                // keys.
                items(
                    videos.size,
                    key = ItemKeyLambda({ (it as DeletedVideoItem).cloudId }, videos),
                    contentType = ItemContentTypeLambda(DefaultItemContentType, videos),
                ) { index -> content(this, index) }
                // Shown only after loading ends, so an empty list during the first load shows just
                // the spinner.
                if (!state.isLoading && videos.isEmpty()) {
                    item { Text("No deleted videos", color = AppTheme.colors.pending, modifier = Modifier.padding(vertical = 24.dp)) }
                }
            }
            // Drawn over the list inside the Box, not in place of it.
            if (state.isLoading) CircularProgressIndicator(Modifier.align(Alignment.Center))
            Box(Modifier.align(Alignment.BottomCenter)) {
                val message = state.snackbarMessage
                // The type is chosen by the text: a message starting with "Failed" is an error,
                // and any other message counts as success.
                ShowSnackbar(
                    message,
                    if (message?.startsWith("Failed") == true) SnackbarType.ERROR else SnackbarType.SUCCESS,
                ) { viewModel.dismissSnackbar() }
            }
        }
    }

    val selected = state.selectedVideo
    // Both checks are needed, because the sheet text reads the selected video's title.
    if (state.showRecoverSheet && selected != null) {
        // skipPartiallyExpanded opens the sheet straight to its full height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        val scope = rememberCoroutineScope()
        // A swipe down or a tap outside calls dismissRecoverSheet directly.
        ModalBottomSheet(
            onDismissRequest = { viewModel.dismissRecoverSheet() },
            sheetState = sheetState,
            dragHandle = bottomSheetLambda,
            containerColor = AppTheme.colors.bottomSheetBackground,
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Recover video?", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    // Launched in the scope remembered here, with the sheet state and the dismiss
                    // callback passed to the helper.
                    IconButton(
                        onClick = { scope.launch { RecoverBottomSheetDismiss(sheetState) { viewModel.dismissRecoverSheet() }.invoke() } },
                        content = closeIconLambda,
                    )
                }
                Text("\"${selected.title.ifEmpty { "Untitled" }}\" will be restored to your library.")
                // Disabled while isRecovering, so a second tap can't start another recovery.
                Button(
                    onClick = { viewModel.recoverVideo() },
                    enabled = !state.isRecovering,
                    colors = ButtonDefaults.buttonColors(containerColor = AppTheme.colors.primaryButton, contentColor = Color.White),
                    modifier = Modifier.fillMaxWidth(),
                    content = recoverButtonLambda,
                )
                // Cancel works like the close icon but goes through a separate helper, again
                // launched with the sheet state and dismissRecoverSheet.
                TextButton(
                    onClick = { scope.launch { RecoverBottomSheetDismissSecond(sheetState) { viewModel.dismissRecoverSheet() }.invoke() } },
                    modifier = Modifier.fillMaxWidth(),
                    content = cancelButtonLambda,
                )
            }
        }
    }
}
