/*
 * Callable that passes each notifications switch value to the view model's onNotificationsToggle.
 */
package com.velnevo.video_analysis_tool.ui.teams

class NotificationsToggleHandler(private val viewModel: TeamSettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.onNotificationsToggle(enabled)
    }
}
