/*
 * Provides the screen that adds an athlete without video sharing, together with the form it shares
 * with an edit screen. AthleteForm holds no state of its own. The caller owns the three field
 * values and receives each edit through onName, onSport and onTeam. AddAthleteScreen keeps those
 * values and, on save, hands the trimmed fields to AthletesViewModel before leaving the screen.
 */
package com.velnevo.video_analysis_tool.ui.athletes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.velnevo.video_analysis_tool.ui.AppTheme
import com.velnevo.video_analysis_tool.ui.Screen

/** Name, sport and team fields with a close button and a save button; shared by the add and edit screens. */
@Composable
internal fun AthleteForm(
    title: String,
    saveLabel: String,
    name: String,
    sport: String,
    team: String,
    onName: (String) -> Unit,
    onSport: (String) -> Unit,
    onTeam: (String) -> Unit,
    closeIcon: @Composable () -> Unit,
    onClose: () -> Unit,
    onSave: () -> Unit,
) {
    // Children are stacked with 12 dp between them, inside 16 dp of padding on every side.
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose, content = closeIcon)
            Text(title, style = MaterialTheme.typography.titleMedium)
        }
        OutlinedTextField(name, onName, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(sport, onSport, label = { Text("Sport") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(team, onTeam, label = { Text("Team") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // The save button stays disabled while the name is empty or whitespace only. For example,
        // "   " disables it, while a name of "A" enables it even if sport and team are empty.
        Button(
            onClick = onSave,
            enabled = name.isNotBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = AppTheme.colors.primaryButton, contentColor = Color.White),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(saveLabel) }
    }
}

/**
 * Adds an athlete without video sharing (no connection code). Opened from Athletes, it uses that
 * screen's ViewModel, so the added message shows there; opened from the editor, its own.
 */
@Composable
fun AddAthleteScreen(navController: NavController) {
    // getBackStackEntry throws when the route is not on the back stack; runCatching turns that
    // into null. The lookup is wrapped in remember, so it runs once when the screen enters
    // composition.
    val athletesEntry = remember { runCatching { navController.getBackStackEntry(Screen.Athletes.route) }.getOrNull() }
    // Scoping to the Athletes back stack entry returns the same ViewModel instance that
    // AthletesScreen created. Without an Athletes entry, the ViewModel is scoped to this screen's
    // own entry.
    val viewModel: AthletesViewModel = if (athletesEntry != null) viewModel(athletesEntry) else viewModel()
    // rememberSaveable keeps typed text across configuration changes, which plain remember would
    // lose.
    var name by rememberSaveable { mutableStateOf("") }
    var sport by rememberSaveable { mutableStateOf("") }
    var team by rememberSaveable { mutableStateOf("") }
    AthleteForm(
        title = "Add athlete",
        saveLabel = "Add athlete",
        name = name, sport = sport, team = team,
        onName = { name = it }, onSport = { sport = it }, onTeam = { team = it },
        closeIcon = ComposableSingletonsAddAthleteScreen.closeIcon,
        onClose = { navController.popBackStack() },
        onSave = {
            viewModel.createAthleteWithoutVideoSharing(name.trim(), sport.trim(), team.trim())
            navController.popBackStack()
        },
    )
}
