/*
 * Callable that hands each edited team name to the view model's onNameChange.
 */
package com.velnevo.video_analysis_tool.ui.teams

class NameChangeHandler(private val viewModel: TeamSettingsViewModel) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.onNameChange(name)
    }
}
