/*
 * Callable that forwards each edited organization string, unchanged, to the view model's
 * onOrganizationChange.
 */
package com.velnevo.video_analysis_tool.ui.teams

class OrganizationChangeHandler(private val viewModel: TeamSettingsViewModel) : (String) -> Unit {
    override fun invoke(organization: String) {
        viewModel.onOrganizationChange(organization)
    }
}
