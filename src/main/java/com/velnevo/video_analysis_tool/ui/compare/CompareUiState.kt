package com.velnevo.video_analysis_tool.ui.compare

import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.ui.editor.FrameTimeline
import com.velnevo.video_analysis_tool.ui.shared.drawing.RecentDrawingTools
import com.velnevo.video_analysis_tool.ui.shared.state.VoiceOverState
import com.velnevo.video_analysis_tool.utils.DrawingTool
import com.velnevo.video_analysis_tool.utils.VideoSortOption
import com.velnevo.video_analysis_tool.utils.VideoSorting

/**
 * UI state for the Compare screen
 */
data class CompareUiState(
    // Video data
    val primaryVideo: Video? = null,
    val secondaryVideo: Video? = null,
    val primaryVideoPath: String? = null,
    val secondaryVideoPath: String? = null,
    val isPrimaryPlaying: Boolean = false,
    val isSecondaryPlaying: Boolean = false,
    val primaryPosition: Long = 0L,
    val secondaryPosition: Long = 0L,
    val primaryDuration: Long = 0L,
    val secondaryDuration: Long = 0L,
    val primaryFrameRate: Float = 30f,
    val secondaryFrameRate: Float = 30f,
    val primaryFrameTimeline: FrameTimeline? = null,
    val secondaryFrameTimeline: FrameTimeline? = null,
    val primaryBuffering: Boolean = false,
    val secondaryBuffering: Boolean = false,
    val isPrimarySeeking: Boolean = false,
    val isSecondarySeeking: Boolean = false,
    val isPrimaryReady: Boolean = false,
    val isSecondaryReady: Boolean = false,
    val primaryScrubPosition: Long = 0L,
    val secondaryScrubPosition: Long = 0L,
    val isPlayheadScrubbing: Boolean = false,
    val primaryPlaybackSpeed: Float = 1f,
    val secondaryPlaybackSpeed: Float = 1f,
    val isPrimaryMuted: Boolean = true,
    val isSecondaryMuted: Boolean = true,
    val isAttached: Boolean = false,
    val differenceBetweenVideos: Long = 0L,
    val isScrubbing: Boolean = false,
    val isPrimaryScrubbing: Boolean = false,
    val isSecondaryScrubbing: Boolean = false,
    val lastPrimaryProgress: Long = 0L,
    val lastSecondaryProgress: Long = 0L,
    val isOverlayMode: Boolean = false,
    val overlayOpacity: Float = 0.5f,
    val isFullscreenPrimary: Boolean = false,
    val isFullscreenSecondary: Boolean = false,
    val isPrimaryFlipped: Boolean = false,
    val isSecondaryFlipped: Boolean = false,

    // Drawing/editing state
    val isEditingMode: Boolean = false,
    val showDrawingToolsPanel: Boolean = false,
    val selectedDrawingTool: DrawingTool = DrawingTool.STRAIGHT_LINE,
    val selectedDrawingColor: Int = -1,
    val showColorPalette: Boolean = false,
    val toolColors: Map<DrawingTool, Int> = emptyMap(),
    val recentDrawingTools: List<DrawingTool> = RecentDrawingTools.ALL,
    val isZoomEnabled: Boolean = true,
    val drawingViewScaleX: Float = 1f,
    val drawingViewScaleY: Float = 1f,
    val isVoiceOverRecording: Boolean = false,
    val voiceOverState: VoiceOverState = VoiceOverState(),

    // UI mode
    val isPortrait: Boolean = true,
    val videoLayoutMode: VideoLayoutMode = VideoLayoutMode.SIDE_BY_SIDE,
    val primaryVideoAspectRatio: Float = 16f / 9f,
    val secondaryVideoAspectRatio: Float = 16f / 9f,
    val isInSelectionMode: Boolean = false,
    val showVideoSelectionSheet: Boolean = false,
    val isLoadingVideos: Boolean = false,

    // Loading and errors
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val isPrimaryPlaybackFailed: Boolean = false,
    val isSecondaryPlaybackFailed: Boolean = false,
    val showPrimaryErrorMessage: Boolean = false,
    val showSecondaryErrorMessage: Boolean = false,

    // Change video mode
    val isChangeVideoMode: Boolean = false,
    val isReplacingPrimaryVideo: Boolean = true,
    val searchQuery: String = "",
    val availableVideos: List<Video> = emptyList(),
    val filteredVideos: List<Video> = emptyList(),
    val groupedAvailableVideos: Map<String, List<Video>> = emptyMap(),
    val groupedFilteredVideos: Map<String, List<Video>> = emptyMap(),
    val sortOption: VideoSortOption = VideoSorting.default,

    // Controls state
    val showControls: Boolean = true,
    val controlsAlpha: Float = 1f,

    // Playback state
    val wasPlayingBeforeScrub: Boolean = false,

    // Configuration change management
    val configurationChangeInProgress: Boolean = false,
    val savedPlaybackPositions: Pair<Long, Long>? = null,
    val savedPlaybackStates: Pair<Boolean, Boolean>? = null
)
