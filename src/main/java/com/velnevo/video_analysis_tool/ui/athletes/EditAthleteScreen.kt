/*
 * Loads one athlete into editable name, sport and team fields, then saves the trimmed values
 * through the ViewModel shared with the Athletes screen and pops back.
 */
package com.velnevo.video_analysis_tool.ui.athletes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.ui.Screen

/** Edits an athlete's name, sport and team, through the Athletes screen's ViewModel so the updated message shows there. */
@Composable
fun EditAthleteScreen(navController: NavController, athleteId: Int) {
    // Scoping to the Athletes back stack entry requires that route to be on the back stack,
    // because NavController.getBackStackEntry throws otherwise. The entry is looked up once and
    // then remembered.
    val viewModel: AthletesViewModel = viewModel(remember { navController.getBackStackEntry(Screen.Athletes.route) })
    var name by rememberSaveable { mutableStateOf("") }
    var sport by rememberSaveable { mutableStateOf("") }
    var team by rememberSaveable { mutableStateOf("") }
    // This flag is keyed on athleteId and saved across recreation. Once set, it stops the effect
    // from reloading and overwriting the user's edits after a configuration change. If the lookup
    // throws or returns null, the fields stay empty and the flag stays false.
    var loaded by rememberSaveable(athleteId) { mutableStateOf(false) }
    LaunchedEffect(athleteId) {
        if (loaded) return@LaunchedEffect
        runCatching { viewModel.getAthleteById(athleteId) }.getOrNull()?.let {
            name = it.name
            sport = it.sport
            team = it.team
            loaded = true
        }
    }
    AthleteForm(
        title = "Edit athlete",
        saveLabel = "Save",
        name = name, sport = sport, team = team,
        onName = { name = it }, onSport = { sport = it }, onTeam = { team = it },
        closeIcon = ComposableSingletonsEditAthleteScreen.closeIcon,
        onClose = { navController.popBackStack() },
        onSave = {
            viewModel.updateAthleteDetails(athleteId, name.trim(), sport.trim(), team.trim())
            navController.popBackStack()
        },
    )
}
