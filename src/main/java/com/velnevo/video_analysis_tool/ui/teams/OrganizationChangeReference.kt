/*
 * Exposes the view model's onOrganizationChange as a function object taking a String.
 */
package com.velnevo.video_analysis_tool.ui.teams

internal class OrganizationChangeReference(viewModel: CreateTeamViewModel) :
    (String) -> Unit by viewModel::onOrganizationChange
