/*
 * Callable that forwards each edited sport string, unchanged, to onSportChange.
 */
package com.velnevo.video_analysis_tool.ui.teams

class SportChangeHandler(private val viewModel: TeamSettingsViewModel) : (String) -> Unit {
    override fun invoke(sport: String) {
        viewModel.onSportChange(sport)
    }
}
