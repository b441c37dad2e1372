/*
 * Turns an invite token into navigation to the team-invite acceptance route built from that token.
 */
package com.velnevo.video_analysis_tool.ui.messages

import androidx.navigation.NavController

import com.velnevo.video_analysis_tool.ui.Screen

internal class AcceptInviteNavigator(
	private val navController: NavController
) : (String) -> Unit {
	override fun invoke(token: String) {
		navController.navigate(Screen.AcceptTeamInvite.createRoute(token))
	}
}
