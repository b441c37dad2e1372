/*
 * Holds one immutable snapshot of the video editor screen's state: the loaded video with its
 * athlete and tags, its place in a list of video ids, playback values, drawing and voice-over
 * settings, which sheets and dialogs are open, and loading, error and download status. As a data
 * class, each change is made with copy, which keeps every field not named.
 */
package com.velnevo.video_analysis_tool.ui.editor

import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.database.Tag
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.ui.shared.drawing.RecentDrawingTools
import com.velnevo.video_analysis_tool.ui.shared.state.VoiceOverState
import com.velnevo.video_analysis_tool.utils.DrawingTool

/**
 * The defaults describe an editor with nothing loaded: no video, an index of -1 against an empty
 * id list, both navigation flags false, playback stopped at zero at normal speed, and no sheet or
 * dialog shown.
 */
data class EditorUiState(
    val video: Video? = null,
    val currentAthlete: Athlete? = null,
    val currentTags: List<Tag> = emptyList(),
    val videoIds: List<Int> = emptyList(),
    val currentVideoIndex: Int = -1,
    val canNavigatePrevious: Boolean = false,
    val canNavigateNext: Boolean = false,
    val isPlaying: Boolean = false,
    val currentPosition: Long = 0L,
    val duration: Long = 0L,
    val playbackSpeed: Float = 1.0f,
    val isMuted: Boolean = false,
    val videoFrameRate: Float = 30f,
    val frameTimeline: FrameTimeline? = null,
    val isBuffering: Boolean = false,
    val isScrubbing: Boolean = false,
    val isSeeking: Boolean = false,
    val isEditingMode: Boolean = false,
    val selectedDrawingTool: DrawingTool = DrawingTool.STRAIGHT_LINE,
    val selectedDrawingColor: Int = android.graphics.Color.WHITE,
    val showColorPalette: Boolean = false,
    val toolColors: Map<DrawingTool, Int> = emptyMap(),
    val recentDrawingTools: List<DrawingTool> = RecentDrawingTools.ALL,
    val isVoiceOverRecording: Boolean = false,
    val voiceOverState: VoiceOverState = VoiceOverState(),
    val showEditTitleSheet: Boolean = false,
    val showEditTagsSheet: Boolean = false,
    val showEditAthletesSheet: Boolean = false,
    val showAddTagSheet: Boolean = false,
    val showDeleteDialog: Boolean = false,
    val showShareSheet: Boolean = false,
    val showVideoSelectionSheet: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val isPlaybackFailed: Boolean = false,
    val showDownloadDialog: Boolean = false,
    val downloadProgress: Int = 0,
    val isDownloading: Boolean = false
)
