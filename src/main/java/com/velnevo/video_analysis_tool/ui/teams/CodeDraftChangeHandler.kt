/*
 * Callable that passes each edited join-code draft, unchanged, to the view model's
 * onCodeDraftChange.
 */
package com.velnevo.video_analysis_tool.ui.teams

class CodeDraftChangeHandler(private val viewModel: TeamSettingsViewModel) : (String) -> Unit {
    override fun invoke(codeDraft: String) {
        viewModel.onCodeDraftChange(codeDraft)
    }
}
