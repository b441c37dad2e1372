/*
 * Exposes the view model's onSportChange as a function object taking a String.
 */
package com.velnevo.video_analysis_tool.ui.teams

internal class SportChangeReference(viewModel: CreateTeamViewModel) : (String) -> Unit by viewModel::onSportChange
