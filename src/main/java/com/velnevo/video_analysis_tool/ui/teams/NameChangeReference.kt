/*
 * Exposes the view model's onNameChange as a function object taking a String.
 */
package com.velnevo.video_analysis_tool.ui.teams

internal class NameChangeReference(viewModel: CreateTeamViewModel) :
    (String) -> Unit by viewModel::onNameChange
