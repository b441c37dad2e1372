/*
 * Function object that calls JoinTeamViewModel.requestToJoin on every invocation.
 */
package com.velnevo.video_analysis_tool.ui.teams

internal class RequestToJoinReference(private val receiver: JoinTeamViewModel) : () -> Unit {
    override fun invoke() {
        receiver.requestToJoin()
    }
}
