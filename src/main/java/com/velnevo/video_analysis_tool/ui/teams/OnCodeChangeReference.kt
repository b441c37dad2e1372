/*
 * Function object that forwards each entered code to JoinTeamViewModel.onCodeChange.
 */
package com.velnevo.video_analysis_tool.ui.teams

internal class OnCodeChangeReference(private val receiver: JoinTeamViewModel) : (String) -> Unit {
    override fun invoke(code: String) {
        receiver.onCodeChange(code)
    }
}
