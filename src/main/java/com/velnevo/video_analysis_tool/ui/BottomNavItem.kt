/*
 * Lists the bottom navigation destinations, each pairing a Screen route with a drawable resource
 * ID for its icon and a string resource ID for its label.
 */
package com.velnevo.video_analysis_tool.ui

import com.velnevo.video_analysis_tool.R

/**
 * Being sealed, a when over these objects can cover every case without an else branch.
 */
sealed class BottomNavItem(val route: String, val icon: Int, val label: Int) {
    object Athletes : BottomNavItem(Screen.Athletes.route, R.drawable.athlete, R.string.athletes)
    object Collections : BottomNavItem(Screen.Collections.route, R.drawable.collections, R.string.collections)
    object Home : BottomNavItem(Screen.Home.route, R.drawable.home, R.string.home)
    object Record : BottomNavItem(Screen.Record.route, R.drawable.record, R.string.record)
    object Settings : BottomNavItem(Screen.Settings.route, R.drawable.settings, R.string.settings)
}
