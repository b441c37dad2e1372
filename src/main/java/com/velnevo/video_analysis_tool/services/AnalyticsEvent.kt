/*
 * Defines a fixed set of analytics events as enum constants, each pairing a snake_case `eventName`
 * string with an `enabled` flag that defaults to true. The enum only holds data and has no
 * methods. Whatever sends or filters events has to read `eventName` and `enabled` itself. A
 * constant that omits the second argument is switched on, so adding an entry without `false` makes
 * it enabled.
 */
package com.velnevo.video_analysis_tool.services

/**
 * ## AnalyticsEvent
 * A single enum to express all analytical events.
 */
enum class AnalyticsEvent(val eventName: String, val enabled: Boolean = true) {
    // Auth
    AuthLoginAttempted("auth_login_attempted"),
    /**
     * None of the auth constants pass a second argument, so all six are enabled. The string is
     * spelled out separately from the constant name, so renaming a constant leaves the emitted
     * name unchanged, while editing the string changes it.
     */
    AuthLoginSucceeded("auth_login_succeeded"),
    AuthLoginFailed("auth_login_failed"),
    AuthSignupAttempted("auth_signup_attempted"),
    AuthSignupSucceeded("auth_signup_succeeded"),
    AuthSignupFailed("auth_signup_failed"),

    // Onboarding
    OnboardingCompleted("onboarding_completed"),
    /**
     * Every onboarding event keeps the default enabled value of true.
     */
    OnboardingStepViewed("onboarding_step_viewed"),
    OnboardingStepCompleted("onboarding_step_completed"),
    OnboardingSkipped("onboarding_skipped"),

    // Paywall
    PaywallViewed("paywall_viewed"),
    /**
     * Every paywall event is enabled, including the restore and purchase-sheet-dismissed cases.
     */
    PaywallSubscribeTapped("paywall_subscribe_tapped"),
    PaywallSubscribeSucceeded("paywall_subscribe_succeeded"),
    PaywallSubscribeFailed("paywall_subscribe_failed"),
    PaywallSkipped("paywall_skipped"),
    PaywallRestoreTapped("paywall_restore_tapped"),
    PaywallPurchaseSheetDismissed("paywall_purchase_sheet_dismissed"),

    // Import flow
    HomeAddVideoTapped("home_add_video_tapped"),
    /**
     * The import flow mixes states. The import, record and process events are enabled. The video
     * and thumbnail upload events that follow are disabled.
     */
    VideoImportStarted("video_import_started"),
    VideoImportSucceeded("video_import_succeeded"),
    VideoImportFailed("video_import_failed"),
    PoseDetectionUsed("pose_detection_used"),
    VideoRecordStarted("video_record_started"),
    VideoRecordCompleted("video_record_completed"),
    VideoRecordFailed("video_record_failed"),
    VideoProcessStarted("video_process_started"),
    VideoProcessSucceeded("video_process_succeeded"),
    VideoProcessFailed("video_process_failed"),
    /**
     * The `false` here is passed by position as `enabled`. It applies to all six upload entries,
     * for both video and thumbnail.
     */
    VideoUploadStarted("video_upload_started", false),
    VideoUploadSucceeded("video_upload_succeeded", false),
    VideoUploadFailed("video_upload_failed", false),
    ThumbnailUploadStarted("thumbnail_upload_started", false),
    ThumbnailUploadSucceeded("thumbnail_upload_succeeded", false),
    ThumbnailUploadFailed("thumbnail_upload_failed", false),

    // Sync
    SyncPushStarted("sync_push_started", false),
    /**
     * All three sync events are disabled, so this group is fully switched off.
     */
    SyncPushSucceeded("sync_push_succeeded", false),
    SyncPushFailed("sync_push_failed", false),

    // Analysis engagement
    AnalysisOpened("analysis_opened"),
    /**
     * Only opening an analysis and the three export outcomes are enabled. Play start and tool use
     * pass `false`.
     */
    AnalysisPlayStarted("analysis_play_started", false),
    AnalysisToolUsed("analysis_tool_used", false),
    AnalysisExportStarted("analysis_export_started"),
    AnalysisExportSucceeded("analysis_export_succeeded"),
    AnalysisExportFailed("analysis_export_failed"),

    // Activation
    ActivationAchieved("activation_achieved"),

    // Errors
    AppError("app_error", false),

    // Notifications
    PushNotificationOpened("push_notification_opened"),

	// Video Library
	DeleteVideo("delete_video", false),
	/**
	 * Every video-library entry passes `false`. `DeleteVideo` and `VideoDeleted` are separate
	 * constants with separate strings, so they stay distinct even though both concern deletion.
	 */
	VideoDeleted("video_deleted", false),
	VideoShared("video_shared", false),
	VideoSharedFromBottomBar("video_shared_from_bottom_bar", false),
	VideoTitleEdited("video_title_edited", false),
	VideoTagsEdited("video_tags_edited", false),
	VideoAthleteEdited("video_athlete_edited", false),
	VideoAudioToggled("video_audio_toggled", false),
	VideoPlaybackSpeedChanged("video_playback_speed_changed", false),
	VideoCompareButtonPressed("video_compare_button_pressed", false),
	VideoSearchButtonPressed("video_search_button_pressed", false),

	// Messages
	MessageSendAttempted("message_send_attempted"),
	/**
	 * The messaging and conversation events all use the default, so they are enabled.
	 */
	MessageSendSucceeded("message_send_succeeded"),
	MessageSendFailed("message_send_failed"),
	ConversationStartSucceeded("conversation_start_succeeded"),
	ConversationStartFailed("conversation_start_failed"),

	// Team
	TeamCreateSucceeded("team_create_succeeded"),
	/**
	 * Each team action has a succeeded/failed pair, except the member role, removal and addition
	 * events, which have only a single outcome. All of them are enabled.
	 */
	TeamCreateFailed("team_create_failed"),
	TeamUpdateSucceeded("team_update_succeeded"),
	TeamUpdateFailed("team_update_failed"),
	TeamDeleteSucceeded("team_delete_succeeded"),
	TeamDeleteFailed("team_delete_failed"),
	TeamLeaveSucceeded("team_leave_succeeded"),
	TeamLeaveFailed("team_leave_failed"),
	TeamCodeUpdateSucceeded("team_code_update_succeeded"),
	TeamCodeUpdateFailed("team_code_update_failed"),
	TeamJoinRequestSucceeded("team_join_request_succeeded"),
	TeamJoinRequestFailed("team_join_request_failed"),
	TeamJoinResponseSucceeded("team_join_response_succeeded"),
	TeamJoinResponseFailed("team_join_response_failed"),
	TeamMemberRoleChanged("team_member_role_changed"),
	TeamMemberRemoved("team_member_removed"),
	TeamMemberAdded("team_member_added"),
	TeamInviteAcceptSucceeded("team_invite_accept_succeeded"),
	TeamInviteAcceptFailed("team_invite_accept_failed"),

	// Analysis View
	PreviousVideoButtonPressed("previous_video_button_pressed", false),
	/**
	 * Both previous and next video navigation events are disabled.
	 */
	NextVideoButtonPressed("next_video_button_pressed", false),

	// Camera Analysis
	CameraVideoThumbnailClicked("camera_video_thumbnail_clicked", false),
	/**
	 * Every camera event is disabled, including `DrawingColorSelected`, which sits in this group.
	 */
	CameraResolutionButtonClicked("camera_resolution_button_clicked", false),
	CameraSwitchcameraButtonClicked("camera_switchcamera_button_clicked", false),
	CameraZoomChanged("camera_zoom_changed", false),
	DrawingColorSelected("drawing_color_selected", false),

	// Settings
	SettingsCamera("settings_camera", false),
	/**
	 * Every settings event passes `false`, including the tool colour change.
	 */
	SettingsCameraResolution("settings_camera_resolution", false),
	SettingsClearCache("settings_clear_cache", false),
	SettingsDrawingToolColors("settings_drawing_tool_colors", false),
	SettingsMainDrawingTool("settings_main_drawing_tool", false),
	SettingsDefaultDrawingTool("settings_default_drawing_tool", false),
	SettingsRememberDrawingTools("settings_remember_drawing_tools", false),
	SettingsVideoPlaybackSpeed("settings_video_playback_speed", false),
	SettingsCacheLength("settings_cache_length", false),
	SettingsToolColorChanged("settings_tool_color_changed", false),

	// Exceptions
	CloudVideoDeleted("cloud_video_deleted", false),
	CloudVideoDownloaded("cloud_video_downloaded", false),
	/**
	 * Every entry in this group is disabled, including the three that are not named as exceptions.
	 */
	CloudVideoThumbnailDownloaded("cloud_video_thumbnail_downloaded", false),
	/**
	 * The athlete and video update failures carry an `_exception` suffix in their strings, and all
	 * of them are disabled.
	 */
	CreateAthleteException("create_athlete_exception", false),
	DeleteAthleteException("delete_athlete_exception", false),
	UpdateAthleteException("update_athlete_exception", false),
	UpdateVideoException("update_video_exception", false),
	NoInternetConnection("no_internet_connection", false),

	// In-app review
	ReviewPromptRequested("review_prompt_requested"),

	// Voice-over recording
	VoiceOverRecordingStarted("voice_over_recording_started", false),
	/**
	 * All six voice-over events are disabled. The compare and local completions have their own
	 * constants, separate from the plain completed event. Adding or reordering constants changes
	 * `ordinal` and the order of `entries`, so any code that relies on position would shift.
	 */
	VoiceOverRecordingStopped("voice_over_recording_stopped", false),
	VoiceOverRecordingCompleted("voice_over_recording_completed", false),
	VoiceOverRecordingCompletedCompare("voice_over_recording_completed_compare", false),
	VoiceOverRecordingCompletedLocal("voice_over_recording_completed_local", false),
	VoiceOverRecordingDiscarded("voice_over_recording_discarded", false),
}
