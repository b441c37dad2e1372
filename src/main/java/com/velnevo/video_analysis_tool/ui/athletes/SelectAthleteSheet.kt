/*
 * Shows a bottom sheet listing the athletes from AthletesViewModel, with a check mark on the one
 * currently set. Each edit in the search bar goes to updateSearchQuery, and the list redraws from
 * the athletes flow. Choosing a row reports that athlete through onAthleteSelected, or null for
 * the first row. The sheet never closes itself, so hiding it after a choice is the caller's job.
 */
package com.velnevo.video_analysis_tool.ui.athletes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.ui.AppTheme
import com.velnevo.video_analysis_tool.ui.components.VisualEyesSearchBar

/**
 * Picks the athlete of a video: a search over the athletes, "No athlete" to clear it, and a link to
 * connect a new athlete by code.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SelectAthleteSheet(
    onDismiss: () -> Unit,
    onAthleteSelected: (Athlete?) -> Unit,
    currentAthlete: Athlete?,
    onConnectAthleteClick: () -> Unit,
) {
    // viewModel() without an explicit owner uses the nearest ViewModelStoreOwner, so the search
    // query stays in that owner's ViewModel after the sheet closes.
    val viewModel: AthletesViewModel = viewModel()
    val athletes by viewModel.athletes.collectAsState()
    val query by viewModel.searchQuery.collectAsState()
    // skipPartiallyExpanded opens the sheet straight to full height instead of stopping halfway.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = AppTheme.colors.bottomSheetBackground,
    ) {
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Text("Select athlete", style = MaterialTheme.typography.titleMedium)
            VisualEyesSearchBar(
                value = query,
                onValueChange = { viewModel.updateSearchQuery(it) },
                placeholder = "Search athletes",
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            )
            // The list is capped at 400 dp so a long roster scrolls inside the sheet. Rows are
            // keyed by athlete id, and the fixed "No athlete" row is marked whenever
            // currentAthlete is null.
            LazyColumn(Modifier.heightIn(max = 400.dp)) {
                item { AthleteChoice("No athlete", currentAthlete == null) { onAthleteSelected(null) } }
                items(athletes, key = { it.id }) { athlete ->
                    AthleteChoice(athlete.name, athlete.id == currentAthlete?.id) { onAthleteSelected(athlete) }
                }
            }
            TextButton(onClick = onConnectAthleteClick, modifier = Modifier.fillMaxWidth()) { Text("Connect athlete") }
        }
    }
}

/**
 * Draws one full-width tappable row. The check icon appears only when selected is true, and the
 * caller works that out by comparing ids, not whole objects.
 */
@Composable
private fun AthleteChoice(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        if (selected) Icon(Icons.Default.Check, contentDescription = "Selected", tint = AppTheme.colors.linked)
    }
}
