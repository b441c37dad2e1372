/*
 * Forwards each search query string unchanged to the view model's onSearchChange.
 */
package com.velnevo.video_analysis_tool.ui.teams

private class SearchChangeFunction(
    private val viewModel: TeamMembersViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.onSearchChange(query)
    }
}
