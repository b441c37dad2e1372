/*
 * Exposes the view model's onNotificationsToggle as a function object taking a Boolean.
 */
package com.velnevo.video_analysis_tool.ui.teams

internal class NotificationsToggleReference(viewModel: CreateTeamViewModel) :
    (Boolean) -> Unit by viewModel::onNotificationsToggle
