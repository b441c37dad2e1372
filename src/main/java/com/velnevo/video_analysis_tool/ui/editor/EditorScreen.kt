/*
 * Builds a video editor screen that stacks a full-size player, a floating top bar, athlete and tag
 * pills, pose and drawing toggles, scrub and playback controls, and a set of conditional dialogs
 * and sheets. Every piece reads the EditorViewModel's uiState and sends user actions back as view
 * model calls, so the view model holds the state and this code only renders it and forwards
 * events. Effects wire the view model to the screen: they initialize the video, pass on the ID
 * list and audio permission status, and register callbacks for launching the media projection
 * intent and for navigation. Audio permission lives in a remembered MutableState that the
 * top-level helpers read and write, and voice-over recording either starts directly or goes
 * through the permission launcher first. Lifecycle events pause or resume playback, and disposal
 * removes the observer, marks the screen paused and clears the keep-screen-on window flag.
 */
package com.velnevo.video_analysis_tool.ui.editor

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.util.Log
import android.view.WindowManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.pose.PoseOverlayController
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.services.AnalyticsService
import com.velnevo.video_analysis_tool.ui.AppTheme
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.athletes.AthletesViewModel
import com.velnevo.video_analysis_tool.ui.athletes.ConnectAthleteDialog
import com.velnevo.video_analysis_tool.ui.athletes.SelectAthleteSheet
import com.velnevo.video_analysis_tool.ui.components.VisualEyesToast
import com.velnevo.video_analysis_tool.ui.shared.AthletePillButton
import com.velnevo.video_analysis_tool.ui.shared.OverlayChrome
import com.velnevo.video_analysis_tool.ui.shared.StatusBarScrim
import com.velnevo.video_analysis_tool.ui.shared.TagPillButton
import com.velnevo.video_analysis_tool.ui.shared.dialogs.DeleteConfirmationDialog
import com.velnevo.video_analysis_tool.ui.shared.dialogs.VoiceOverErrorDialog
import com.velnevo.video_analysis_tool.ui.shared.dialogs.VoiceOverSaveConfirmationDialog
import com.velnevo.video_analysis_tool.ui.shared.dialogs.VoiceOverSuccessDialog
import com.velnevo.video_analysis_tool.ui.shared.drawing.DrawingModeToggle
import com.velnevo.video_analysis_tool.ui.shared.drawing.DrawingToolsPalette
import com.velnevo.video_analysis_tool.ui.shared.pose.PoseToggleButton
import com.velnevo.video_analysis_tool.ui.shared.screens.VideoSelectionScreen
import com.velnevo.video_analysis_tool.ui.shared.sheets.ShareVideoSheet
import com.velnevo.video_analysis_tool.ui.shared.state.VoiceOverProcessingState
import com.velnevo.video_analysis_tool.ui.tags.AddTagSheet
import com.velnevo.video_analysis_tool.ui.tags.SelectTagSheet
import com.velnevo.video_analysis_tool.utils.DrawingTool
import kotlin.collections.listOfNotNull

/**
 * The default viewModel() scopes the EditorViewModel to the nearest ViewModelStoreOwner, so it
 * survives recomposition and rotation. videoIds reaches the view model only when it is non-null.
 * It is not a key of the setup effect, so a change to videoIds alone does not rerun that effect.
 */
@Composable
fun EditorScreen(
    navController: NavController,
    videoId: Int,
    videoPath: String?,
    videoIds: List<Int>?,
    viewModel: EditorViewModel = viewModel()
) {
    val context = LocalContext.current
    // A separate view model that backs only the connect-athlete dialog, which is its visibility
    // flag, its dialog state and the connection request. It is independent of the editor's own
    // athlete sheet.
    val athletesViewModel: AthletesViewModel = viewModel()
    val showConnectDialog by athletesViewModel.showConnectDialog.collectAsState()
    val connectionDialogState by athletesViewModel.connectionDialogState.collectAsState()
    val configuration = LocalConfiguration.current
    // Every uiState read below goes through this State, so each new emission from the view model
    // recomposes the parts of the screen that read the changed fields.
    val uiState by viewModel.uiState.collectAsState()
    val scrim = Color(18, 30, 36).copy(alpha = 0.5f)

    val isLandscape =
        configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Pose estimation overlay controller
    val poseScope = rememberCoroutineScope()
    // rememberCoroutineScope returns the same scope across recompositions, so remember(poseScope)
    // builds the controller once while the screen stays composed. That scope is cancelled when the
    // screen leaves composition, which ends any coroutines the controller launched in it. The
    // callback passed as onEnabledAnalytics logs PoseDetectionUsed.
    val poseController =
        remember(poseScope) {
            PoseOverlayController(
                scope = poseScope,
                onEnabledAnalytics = { AnalyticsService.logEvent(AnalyticsEvent.PoseDetectionUsed) },
            )
        }
    // Collected separately from uiState because pose state lives in the controller, not in the
    // view model. It drives the pose toggle's appearance.
    val poseEnabled by poseController.isEnabled.collectAsState()
    // Cleanup is delegated to PoseOverlayDisposable, which must return the DisposableEffectResult.
    // It runs when the controller key changes or when the screen leaves composition.
    DisposableEffect(poseController) { PoseOverlayDisposable(poseController) }

    // State for audio permission
    val audioPermission = remember {
        // Read once from the system when the screen first composes. remember has no key, so
        // recomposition does not re-check it, and later changes reach it only through
        // setVoiceOverPermissionGranted from the launcher result.
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        )
    }

    // Audio permission launcher
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        onVoiceOverPermissionResult(viewModel, context, audioPermission, isGranted)
    }

    // Media projection permission launcher
    val mediaProjectionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        viewModel.onVoiceOverActivityResult(result.resultCode, result.data)
    }

    // Keyed on videoId and videoPath, so opening another video with new arguments reruns the whole
    // setup. The order matters: the video is initialized first, then the ID list is passed on,
    // then permission status is sent, and finally the callbacks are registered. Each callback
    // captures the current launcher and navController.
    LaunchedEffect(videoId, videoPath) {
        // This is a suspend-capable effect body, so initializeVideo runs before setVideoIds is
        // called for the same keys.
        viewModel.initializeVideo(videoId, videoPath, context)
        if (videoIds != null) {
            viewModel.setVideoIds(videoIds)
        }
        // Update voice-over permission status when video is initialized
        viewModel.updateVoiceOverPermissionStatus(audioPermission.value)
        
        // Set up media projection permission callback
        viewModel.setMediaProjectionPermissionCallback { intent ->
            Log.d("VoiceOverDebug", "EditorScreen: Launching media projection permission")
            // The view model supplies the intent. The result returns through
            // mediaProjectionLauncher to onVoiceOverActivityResult with the result code and data.
            mediaProjectionLauncher.launch(intent)
        }
        
        // Set up navigation callbacks
        viewModel.setNavigationCallback { video ->
            navController.navigate(Screen.VideoEditor.createRoute(video.id, video.videoPath))
        }
        // The compare route is built as a raw string with toInt on each ID. For example, IDs 12
        // and 7 produce "video_compare/12/7".
        viewModel.setCompareNavigationCallback { vid1, vid2 ->
            navController.navigate("video_compare/${vid1.toInt()}/${vid2.toInt()}")
        }
    }

    // Update permission status when audio permission changes
    LaunchedEffect(audioPermission.value) {
        // Also runs on first composition, alongside the call inside the setup effect. After that
        // it reruns each time the launcher result writes a different value into audioPermission.
        viewModel.updateVoiceOverPermissionStatus(audioPermission.value)
    }

    // Ensure video selection sheet is hidden when entering editor
    LaunchedEffect(Unit) {
        // The Unit key makes this run once each time the screen enters composition, not on
        // recomposition.
        viewModel.hideVideoSelectionSheet()
    }

    // Lifecycle observer for the editor
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on lifecycleOwner. If the owner changes, the old observer's onDispose runs before a
    // new observer is registered.
    DisposableEffect(lifecycleOwner) {
        observeLifecycle(lifecycleOwner, viewModel, context)
    }

    // Animation for icon rotation
    val rotation by animateFloatAsState(
        targetValue = if (uiState.isEditingMode) 180f else 0f,
        animationSpec = tween(400),
        label = "toggleRotation"
    )

    // Children draw in declaration order, so the dialogs and sheets declared after the content
    // Column appear above the player and its controls.
    Box(
        modifier = Modifier
            .fillMaxSize()
    ) {
        // In portrait the whole column is inset from the status and navigation bars. In landscape
        // it draws edge to edge, and each overlay below adds its own insets.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .then(
                    if (isLandscape) {
                        Modifier
                    } else {
                        Modifier
                            .statusBarsPadding()
                            .navigationBarsPadding()
                    }
                )
        ) {
            // Video player occupies remaining full screen behind the top bar.
            Box(modifier = Modifier.fillMaxSize()) {
                // In portrait the 120dp bottom padding keeps the video clear of the scrub strip
                // and bottom bar stacked below it. In landscape the player fills the area and the
                // controls float over it.
                VideoPlayerContent(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(bottom = if (isLandscape) 0.dp else 120.dp),
                    viewModel = viewModel,
                    video = uiState.video,
                    playbackSpeed = uiState.playbackSpeed,
                    isMuted = uiState.isMuted,
                    isEditingMode = uiState.isEditingMode,
                    selectedDrawingTool = uiState.selectedDrawingTool,
                    selectedDrawingColor = uiState.selectedDrawingColor,
                    poseController = poseController,
                )

                // Loading overlay
                if (uiState.isLoading) {
                    // Shown on top of the player only while isLoading is true. The player stays
                    // composed underneath.
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }

                // Voice-over processing overlay
                if (uiState.voiceOverState.isProcessing) {
                    // The dim layer is declared after the player, so it covers the video. The
                    // STOPPING state gets only a compact 69dp spinner card, and every other
                    // processing state shows the larger spinner with a message.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.6f)),
                        contentAlignment = Alignment.Center
                    ) {
                        // Check if we're in the stopping phase (small notification style)
                        if (uiState.voiceOverState.processingState == VoiceOverProcessingState.STOPPING) {
                            // Small spinner while the recorder stops
                            Box(
                                modifier = Modifier
                                    .size(69.dp)
                                    .background(
                                        MaterialTheme.colorScheme.background,
                                        shape = RoundedCornerShape(8.dp)
                                    )
                                    .padding(8.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    color = Color.White,
                                    strokeWidth = 2.dp
                                )
                            }
                        } else {
                            // Full overlay for other processing states
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(48.dp),
                                    color = MaterialTheme.colorScheme.primary
                                )

                                Spacer(modifier = Modifier.height(16.dp))

                                // Falls back to a fixed message while processingMessage is null or
                                // empty.
                                Text(
                                    text = uiState.voiceOverState.processingMessage.orEmpty().ifEmpty { "Processing voice over recording..." },
                                    color = Color.White,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium
                                )

                                // The attempt line appears only after a retry. For example,
                                // retryAttempt 2 with maxRetries 3 shows "Attempt 2/3", and
                                // retryAttempt 0 hides the line.
                                if (uiState.voiceOverState.retryAttempt > 0) {
                                    Spacer(modifier = Modifier.height(8.dp))
                                    Text(
                                        text = "Attempt ${uiState.voiceOverState.retryAttempt}/${uiState.voiceOverState.maxRetries}",
                                        color = Color.White.copy(alpha = 0.8f),
                                        fontSize = 12.sp
                                    )
                                }
                            }
                        }
                    }
                }

                // Floating top bar over the video.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopStart)
                        .then(
                            if (isLandscape) Modifier.statusBarsPadding() else Modifier
                        )
                ) {
                    // Back pauses playback and calls cleanup before popBackStack. The view model
                    // releases its resources while this screen is still composed, and onDispose
                    // later also calls onScreenPaused. Each lambda captures the uiState snapshot
                    // from the recomposition that created it.
                    EditorTopBar(
                        modifier = Modifier.fillMaxWidth(),
                        isLandscape = isLandscape,
                        onBackClick = {
                            viewModel.pauseVideo()
                            viewModel.cleanup()
                            navController.popBackStack()
                        },
                        onVideoClick = { viewModel.onCompareClick() },
                        onVoiceOverRecordClick = {
                            onVoiceOverButtonClick(viewModel, context, permissionLauncher, uiState, audioPermission)
                        },
                        onPreviousClick = { viewModel.onPreviousClick() },
                        onNextClick = { viewModel.onNextClick() },
                        canNavigatePrevious = uiState.canNavigatePrevious,
                        canNavigateNext = uiState.canNavigateNext,
                        isVoiceOverRecording = uiState.isVoiceOverRecording,
                        voiceOverRecordingDuration = uiState.voiceOverState.recordingDuration,
                        onEditTitleClick = { viewModel.onEditTitleClick() },
                        onEditTagsClick = { viewModel.onEditTagsClick() },
                        onEditAthleteClick = { viewModel.onEditAthleteClick() },
                        onDownloadClick = { viewModel.onExportClick(context) },
                        onShareClick = { viewModel.onShareWithOthersClick(context) },
                        onDeleteClick = { viewModel.onDeleteClick() },
                    )
                }

                // Athlete and tag pills below the top bar.
                Row(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .statusBarsPadding()
                        .padding(start = 12.dp, top = 54.dp, end = 12.dp)
                        .height(44.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Placed 54dp below the status bar inset in both orientations so it sits under
                    // the top bar. The athlete name can be null. The tag pill opens the same
                    // edit-tags flow as the top bar's menu.
                    AthletePillButton(uiState.currentAthlete?.name) { viewModel.onAthleteClick() }
                    TagPillButton(uiState.currentTags.size) { viewModel.onEditTagsClick() }
                }

                // Editing controls and tool panel on the top-right.
                Column(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .then(
                            if (isLandscape) {
                                // In landscape the column spans the height between the system
                                // bars, minus LandscapeEditorChrome.TOOLS_BOTTOM_RESERVE. That
                                // bounds how far down the tool palette can grow, keeping it above
                                // the bottom controls.
                                Modifier
                                    .fillMaxHeight()
                                    .statusBarsPadding()
                                    .navigationBarsPadding()
                                    .padding(bottom = LandscapeEditorChrome.TOOLS_BOTTOM_RESERVE)
                            } else {
                                Modifier
                            }
                        )
                        // Portrait: clear the status bar and top bar.
                        .padding(top = if (isLandscape) 50.dp else 54.dp, end = 12.dp),
                    horizontalAlignment = Alignment.End
                ) {
                    // The same toggles appear in both orientations. Landscape wraps them in a
                    // floating group, and portrait lays them out side by side in a Row.
                    if (isLandscape) {
                        FloatingControlGroup {
                            PoseAndDrawingToggles(
                                poseController,
                                uiState.isPlaybackFailed,
                                viewModel,
                                poseEnabled,
                                uiState,
                                rotation
                            )
                        }
                    } else {
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            PoseAndDrawingToggles(
                                poseController,
                                uiState.isPlaybackFailed,
                                viewModel,
                                poseEnabled,
                                uiState,
                                rotation
                            )
                        }
                    }

                    // weight(1f, fill = false) lets the palette take up to the column's remaining
                    // height but no more than it needs, so it can shrink inside the landscape
                    // bound. Portrait expands and collapses from the top, and landscape fades.
                    AnimatedVisibility(
                        visible = uiState.isEditingMode,
                        modifier = Modifier.weight(1f, fill = false),
                        enter = if (isLandscape) {
                            fadeIn()
                        } else {
                            expandVertically(expandFrom = Alignment.Top)
                        },
                        exit = if (isLandscape) {
                            fadeOut()
                        } else {
                            shrinkVertically(shrinkTowards = Alignment.Top)
                        }
                    ) {
                        // DrawingToolsColumn is an AnimatedVisibilityScope extension, so it can
                        // only be called from inside this content block.
                        DrawingToolsColumn(viewModel, uiState)
                    }
                }

                // Slider at bottom of content area - inside Box for overlay
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomStart)
                        .then(
                            if (isLandscape) {
                                // In landscape a gradient brush sits behind the bottom controls
                                // and they are lifted above the navigation bar. In portrait the
                                // outer column already handles insets.
                                Modifier
                                    .background(brush = scrubScrimBrush())
                                    .navigationBarsPadding()
                            } else {
                                Modifier
                            }
                        ),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Play controls: landscape floating row + portrait bottom bar.
                    if (isLandscape) {
                        // Landscape shows the floating play controls above the seek overlay.
                        // Portrait shows EditorBottomBar below it instead. Both get the same set
                        // of view model callbacks.
                        EditorFloatingControls(
                            modifier = Modifier.fillMaxWidth(),
                            onShareClick = { viewModel.onShareClick(context) },
                            selectedSpeed = uiState.playbackSpeed,
                            onSpeedChange = { viewModel.onSpeedChange(it) },
                            isPlaying = uiState.isPlaying,
                            onPlayPauseClick = { viewModel.onPlayPauseClick() },
                            isMuted = uiState.isMuted,
                            onMuteClick = { viewModel.onMuteClick() },
                            onDeleteClick = { viewModel.onDeleteClick() },
                        )
                    }

                    // Composed in both orientations. Only portrait gives it the solid scrub-strip
                    // background, while landscape relies on the gradient on the parent column.
                    VideoControlsOverlay(
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(
                                if (isLandscape) {
                                    Modifier
                                } else {
                                    Modifier.background(OverlayChrome.scrubStripGround)
                                }
                            ),
                        uiState = uiState,
                        isLandscape = isLandscape,
                        onSeek = { viewModel.onSeekBarChange(it) },
                        onScrubStart = { viewModel.onScrubStart() },
                        onScrubStop = { viewModel.onScrubStop() },
                        onPlayPauseClick = { viewModel.onPlayPauseClick() },
                        onSpeedChange = { viewModel.onSpeedChange(it) },
                        onMuteClick = { viewModel.onMuteClick() },
                        onShareClick = { viewModel.onShareClick(context) },
                        onDeleteClick = { viewModel.onDeleteClick() },
                    )
                    // Portrait only, because landscape already placed EditorFloatingControls above
                    // the overlay.
                    if (!isLandscape) {
                        EditorBottomBar(
                            modifier = Modifier.fillMaxWidth(),
                            onShareClick = { viewModel.onShareClick(context) },
                            selectedSpeed = uiState.playbackSpeed,
                            onSpeedChange = { viewModel.onSpeedChange(it) },
                            isPlaying = uiState.isPlaying,
                            onPlayPauseClick = { viewModel.onPlayPauseClick() },
                            isMuted = uiState.isMuted,
                            onMuteClick = { viewModel.onMuteClick() },
                            onDeleteClick = { viewModel.onDeleteClick() },
                        )
                    }
                }

            }
        }

        // Status bar scrim, portrait only.
        if (!isLandscape) {
            // Declared after the content, so it draws over the top of the video in portrait.
            StatusBarScrim()
        }

        // Dialogs and sheets
        if (uiState.showDownloadDialog && uiState.video != null) {
            // The video null check in the condition is what the !! on video relies on. The
            // delete-confirmed action is routed to onDownloadDialogDismissed, which does nothing
            // while a download is running.
            VideoDownloadDialog(
                video = uiState.video!!,
                isDownloading = uiState.isDownloading,
                downloadProgress = uiState.downloadProgress,
                onStartDownload = { viewModel.startVideoDownload(context) },
                onDeleteConfirmed = { onDownloadDialogDismissed(viewModel, navController, uiState) }
            )
        }
        // The dialog is shown purely from the view model flag. Dismissing only asks the view model
        // to clear the flag.
        if (uiState.showDeleteDialog) {
            // On confirm, the screen pops right after calling onDeleteConfirmed without waiting
            // for any result from it.
            DeleteConfirmationDialog(
                onDeleteConfirm = {
                    viewModel.onDeleteConfirmed()
                    navController.popBackStack()
                },
                onDismiss = { viewModel.onDeleteDialogDismiss() }
            )
        }
        if (uiState.showEditTitleSheet && uiState.video != null) {
            // Starts from the video's stored title. Edits go to onTitleChanged on each change, and
            // the save is a separate call.
            EditTitleSheet(
                currentTitle = uiState.video!!.title,
                onTitleChanged = { viewModel.onTitleChanged(it) },
                onSave = { viewModel.saveVideoTitle() },
                onDismiss = { viewModel.onEditTitleSheetDismiss() }
            )
        }
        if (uiState.showEditAthletesSheet) {
            // The connect action first asks the editor view model to close this sheet, then opens
            // the dialog held by athletesViewModel, so the two are not requested open together.
            SelectAthleteSheet(
                onDismiss = { viewModel.onEditAthleteSheetDismiss() },
                onAthleteSelected = { athlete ->
                    viewModel.onAthleteSelected(athlete)
                },
                currentAthlete = uiState.currentAthlete,
                onConnectAthleteClick = {
                    viewModel.onEditAthleteSheetDismiss()
                    athletesViewModel.showConnectDialog()
                },
            )
        }
        // Visibility and content come from athletesViewModel's collected flows, not from uiState.
        if (showConnectDialog) {
            // Before navigating to the pairing route, the connect dialog is hidden so it is not
            // still open when the user returns.
            ConnectAthleteDialog(
                onDismiss = { athletesViewModel.hideConnectDialog() },
                onConfirm = { code -> athletesViewModel.sendConnectionRequest(code) },
                onNavigateToPairAthlete = {
                    athletesViewModel.hideConnectDialog()
                    navController.navigate(Screen.AddAthleteWithoutVideoSharing.route)
                },
                uiState = connectionDialogState
            )
        }
        // Selection changes go to onTagsSelected. Opening the add-tag flow is left to the view
        // model through onAddNewTagClick.
        if (uiState.showEditTagsSheet) {
            SelectTagSheet(
                onDismiss = { viewModel.onEditTagsSheetDismiss() },
                onTagsSelected = { tags ->
                    viewModel.onTagsSelected(tags)
                },
                currentTags = uiState.currentTags,
                onAddNewTagClick = {
                    viewModel.onAddNewTagClick()
                }
            )
        }
        // Shown from its own flag, so it can appear over or instead of the tag picker depending on
        // how the view model sets the two flags.
        if (uiState.showAddTagSheet) {
            AddTagSheet(
                onDismiss = { viewModel.onAddTagSheetDismiss() },
                onTagAdded = { tagName ->
                    viewModel.onTagAdded(tagName)
                }
            )
        }
        // Confirm, discard and dismiss are three separate view model calls, so closing the dialog
        // without choosing is handled differently from discarding.
        if (uiState.voiceOverState.showSaveConfirmationDialog) {
            VoiceOverSaveConfirmationDialog(
                onConfirmSave = { viewModel.onVoiceOverSaveConfirm() },
                onDiscard = { viewModel.onVoiceOverSaveDiscard() },
                onDismiss = { viewModel.onVoiceOverSaveConfirmationDismiss() }
            )
        }
        // If recordedVideo is null, the open action does nothing. Otherwise it dismisses the
        // dialog before navigating to the editor route of the new video.
        if (uiState.voiceOverState.showSuccessDialog) {
            VoiceOverSuccessDialog(
                recordedVideo = uiState.voiceOverState.recordedVideo,
                onOpenNewVideo = {
                    uiState.voiceOverState.recordedVideo?.let { video ->
                        viewModel.onVoiceOverSuccessDialogDismiss()
                        // This pushes a new editor destination on top of the current one rather
                        // than replacing it.
                        navController.navigate(Screen.VideoEditor.createRoute(video.id, video.videoPath))
                    }
                },
                onDismiss = { viewModel.onVoiceOverSuccessDialogDismiss() }
            )
        }
        
        // Voice-over success toast
        if (uiState.voiceOverState.showSuccessToast) {
            // The full-size centered Box places the toast in the middle of the screen. Its 3000ms
            // duration hands dismissal to onVoiceOverSuccessToastDismiss.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                VisualEyesToast(
                    message = "Voice-over saved successfully!",
                    isVisible = uiState.voiceOverState.showSuccessToast,
                    onDismiss = { viewModel.onVoiceOverSuccessToastDismiss() },
                    icon = Icons.Outlined.CheckCircle,
                    iconTint = AppTheme.colors.primaryButton,
                    backgroundColor = MaterialTheme.colorScheme.onSurface,
                    textColor = MaterialTheme.colorScheme.surface,
                    duration = 3000L // 3 seconds
                )
            }
        }
        
        // The picker for the compare flow. The chosen video goes to onVideoSelectedForCompare, and
        // the view model then invokes the compare navigation callback registered in the setup
        // effect.
        if (uiState.showVideoSelectionSheet) {
            VideoSelectionScreen(
                onVideoSelected = { video ->
                    viewModel.onVideoSelectedForCompare(video)
                },
                onDismiss = { viewModel.hideVideoSelectionSheet() }
            )
        }

        // Error message
        uiState.errorMessage?.let { error ->
            VisualEyesToast(
                message = error,
                isVisible = true,
                onDismiss = { viewModel.clearError() }
            )
        }

        // Voice-over error modal dialog
        uiState.voiceOverState.errorMessage?.let { errorMessage ->
            val canRetry = uiState.voiceOverState.canRetry
            // The error dialog appears whenever the voice-over state carries an error message. Its
            // action button goes through onVoiceOverErrorAction, which retries when canRetry is
            // set and otherwise clears the error and starts a fresh recording.
            VoiceOverErrorDialog(
                errorMessage = errorMessage,
                canRetry = canRetry,
                onRetry = { onVoiceOverErrorAction(viewModel, context, permissionLauncher, uiState, audioPermission) },
                onDismiss = { viewModel.onVoiceOverErrorDismiss() }
            )
        }

        // The sheet always gets a list of at most one video, and an empty list while video is
        // null. Every action hides the sheet after handing the videos to the view model.
        if (uiState.showShareSheet) {
            ShareVideoSheet(
                videos = listOfNotNull(uiState.video),
                onDismiss = { viewModel.hideShareSheet() },
                onShareViaSystem = { videos ->
                    viewModel.shareVideosViaSystem(context, videos)
                    viewModel.hideShareSheet()
                },
                onDownload = { videos ->
                    viewModel.downloadVideosToGallery(context, videos)
                    viewModel.hideShareSheet()
                },
                onSendToAthletes = { videos, athletes ->
                    viewModel.sendVideoToAthletes(context, videos, athletes)
                    viewModel.hideShareSheet()
                },
            )
        }
    }
}

// Top-level helpers of the editor screen: small state readers, the lifecycle
// observer setup, the voice-over and download dialog handlers, and the
// composable pose and drawing toolbar pieces.

private fun voiceOverPermissionGranted(state: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    state.value

/**
 * Writing the MutableState recomposes readers and restarts the effect keyed on
 * audioPermission.value.
 */
private fun setVoiceOverPermissionGranted(
    state: androidx.compose.runtime.MutableState<Boolean>,
    granted: Boolean
) {
    state.value = granted
}

/**
 * Runs when the audio permission request returns. The stored flag is updated before the view model
 * is told, so a later button press reads the new answer. The granted path needs LocalContext to be
 * an Activity, because the cast throws otherwise.
 */
private fun onVoiceOverPermissionResult(
    model: EditorViewModel,
    context: Context,
    permissionGranted: androidx.compose.runtime.MutableState<Boolean>,
    granted: Boolean
) {
    setVoiceOverPermissionGranted(permissionGranted, granted)
    if (granted) {
        model.onVoiceOverPermissionGranted()
        model.startVoiceOverRecordingWithActivity(context as Activity)
    } else {
        model.onVoiceOverPermissionDenied()
    }
}

/**
 * Maps lifecycle events to the view model: ON_RESUME resumes the screen, both ON_PAUSE and ON_STOP
 * pause the video, and every other event is ignored.
 */
private fun DisposableEffectScope.observeLifecycle(
    lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    model: EditorViewModel,
    context: Context
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> model.onScreenResumed()
            Lifecycle.Event.ON_PAUSE -> model.pauseVideo()
            Lifecycle.Event.ON_STOP -> model.pauseVideo()
            else -> Unit
        }
    }
    // Registering with a lifecycle that is already resumed replays the earlier events to the new
    // observer, so onScreenResumed is called right away in that case.
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose {
        // Removes the observer, pauses and, for a finished view, offers the review prompt.
        EditorScreenObserverDisposable(lifecycleOwner, observer, model, context).dispose()
        // Runs after the observer disposal. The safe cast skips clearing the keep-screen-on flag
        // when the context is not an Activity.
        model.onScreenPaused()
        (context as? Activity)?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

/**
 * Has three branches. While recording, the click goes to onVoiceOverClick. With permission stored
 * as granted, recording starts straight away. Otherwise the RECORD_AUDIO request is launched, and
 * its result starts recording through onVoiceOverPermissionResult if granted.
 */
private fun onVoiceOverButtonClick(
    model: EditorViewModel,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    uiState: EditorUiState,
    permissionGranted: androidx.compose.runtime.MutableState<Boolean>
) {
    if (uiState.isVoiceOverRecording) {
        model.onVoiceOverClick()
    } else if (voiceOverPermissionGranted(permissionGranted)) {
        model.startVoiceOverRecordingWithActivity(context as Activity)
    } else {
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/**
 * Used by both orientations. rotationAngle is the animated value that moves between 0 and 180
 * degrees over 400ms as editing mode toggles.
 */
@Composable
private fun PoseAndDrawingToggles(
    poseOverlayController: PoseOverlayController,
    isPlayerError: Boolean,
    model: EditorViewModel,
    poseEnabled: Boolean,
    uiState: EditorUiState,
    rotationAngle: Float
) {
    // On player error the pose toggle stays shown but does nothing, while the drawing toggle below
    // is hidden.
    PoseToggleButton(
        isEnabled = poseEnabled,
        onToggleClick = { if (!isPlayerError) poseOverlayController.toggle() },
    )
    if (!isPlayerError) {
        Spacer(modifier = Modifier.width(8.dp))
        // remember(model) keeps the same lambda instance across recompositions, so
        // DrawingModeToggle receives a stable parameter while the model is unchanged.
        DrawingModeToggle(
            isEditingMode = uiState.isEditingMode,
            onToggleClick = remember(model) { { model.onToggleEditingMode() } },
            rotationAngle = rotationAngle,
        )
    }
}

/**
 * Adds a 4dp gap under the toggles, then the palette. Every callback is remembered per model so
 * recomposing on uiState changes does not hand the palette new lambda instances.
 */
@Composable
private fun AnimatedVisibilityScope.DrawingToolsColumn(
    model: EditorViewModel,
    uiState: EditorUiState
) = Column(horizontalAlignment = Alignment.End) {
    Spacer(modifier = Modifier.height(4.dp))
    // toolColors, showColorPalette and recentDrawingTools all come from uiState, so the palette
    // holds no selection state of its own.
    DrawingToolsPalette(
        selectedTool = uiState.selectedDrawingTool,
        toolColors = uiState.toolColors,
        showColorPalette = uiState.showColorPalette,
        selectedColor = uiState.selectedDrawingColor,
        onToolSelected = remember(model) { { tool: DrawingTool -> model.onDrawingToolSelected(tool) } },
        onColorSelected = remember(model) { { color: Int -> model.onColorSelected(color) } },
        onUndoClick = remember(model) { { model.onUndoDrawing() } },
        onClearClick = remember(model) { { model.onClearDrawing() } },
        recentTools = uiState.recentDrawingTools
    )
}

/**
 * While isDownloading is true this does nothing, so the dialog stays open. Otherwise it clears the
 * dialog flag and leaves the editor.
 */
private fun onDownloadDialogDismissed(
    model: EditorViewModel,
    navController: NavController,
    uiState: EditorUiState
) {
    if (!uiState.isDownloading) {
        model.onDownloadDialogDismiss()
        navController.popBackStack()
    }
}

/**
 * With canRetry the view model retries. Otherwise the error is cleared first and a new recording
 * starts, or permission is requested. This matches the button handler without its
 * recording-in-progress branch.
 */
private fun onVoiceOverErrorAction(
    model: EditorViewModel,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    uiState: EditorUiState,
    permissionGranted: androidx.compose.runtime.MutableState<Boolean>
) {
    if (uiState.voiceOverState.canRetry) {
        model.onVoiceOverRetry()
    } else {
        model.onVoiceOverErrorDismiss()
        if (voiceOverPermissionGranted(permissionGranted)) {
            model.startVoiceOverRecordingWithActivity(context as Activity)
        } else {
            launcher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}

