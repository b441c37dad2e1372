package com.velnevo.video_analysis_tool.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.ui.AppTheme
import com.velnevo.video_analysis_tool.ui.components.VisualEyesSearchBar
import kotlinx.coroutines.launch

/**
 * Shares videos: through the system share sheet, to the gallery, or to athletes, grouped as
 * Already Shared / Athletes / Not Linked. Only linked athletes (with an account) can be picked;
 * each is named by its user id. Without [onSendToAthletes] the sheet shares through
 * [ShareViewModel] and reports the outcome per video to [onShareResult].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeShareVideoSheet(
    videos: List<Video>,
    onDismiss: () -> Unit,
    onShareViaSystem: (List<Video>) -> Unit,
    onDownload: (List<Video>) -> Unit,
    onSendToAthletes: ((List<Video>, List<Athlete>) -> Unit)? = null,
    onShareResult: (Map<Int, ShareOutcome>) -> Unit = {},
    viewModel: ShareViewModel = viewModel()
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val state by viewModel.uiState.collectAsState()
    val hideAndDismiss = HideSheetAndDismissAction(sheetState, onDismiss)

    LaunchedEffect(videos) { viewModel.loadAthletesForVideos(videos) }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = AppTheme.colors.bottomSheetBackground) {
        Column(modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 16.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { onShareViaSystem(videos); scope.launch { hideAndDismiss(this) } }) {
                    Icon(Icons.Outlined.IosShare, null)
                    Text("Share via…")
                }
                TextButton(onClick = { onDownload(videos); scope.launch { hideAndDismiss(this) } }) {
                    Icon(Icons.Outlined.FileDownload, null)
                    Text("Save to gallery")
                }
            }
            VisualEyesSearchBar(value = state.searchQuery, onValueChange = viewModel::updateSearchQuery, placeholder = "Search athletes")
            Spacer(Modifier.height(8.dp))
            val alreadyShared = viewModel.getFilteredAlreadyShared()
            val linked = viewModel.getFilteredLinkedAthletes()
            val notLinked = viewModel.getFilteredNotLinkedAthletes()
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                when {
                    state.isLoading -> item(content = HomeShareVideoSheetSingletons.loadingRow)
                    alreadyShared.isEmpty() && linked.isEmpty() && notLinked.isEmpty() ->
                        item(content = HomeShareVideoSheetSingletons.emptyStateRow)
                    else -> {
                        if (alreadyShared.isNotEmpty()) {
                            item(content = HomeShareVideoSheetSingletons.alreadySharedHeader)
                            items(alreadyShared) { AthleteRow(it, checked = true, enabled = false) {} }
                        }
                        if (linked.isNotEmpty()) {
                            item(content = HomeShareVideoSheetSingletons.athletesHeader)
                            items(linked) { athlete ->
                                AthleteRow(athlete, athlete.userId in state.selectedAthleteIds, enabled = !state.isSharing) {
                                    viewModel.toggleAthleteSelection(athlete.userId)
                                }
                            }
                        }
                        if (notLinked.isNotEmpty()) {
                            item(content = HomeShareVideoSheetSingletons.notLinkedHeader)
                            items(notLinked) { AthleteRow(it, checked = false, enabled = false) {} }
                        }
                    }
                }
            }
            state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (state.isSharing) {
                LinearProgressIndicator(progress = { state.progress / 100f }, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
            }
            Button(
                onClick = {
                    val picked = state.linkedAthletes.filter { it.userId in state.selectedAthleteIds }
                    scope.launch {
                        if (onSendToAthletes != null) {
                            onSendToAthletes(videos, picked)
                        } else {
                            onShareResult(viewModel.shareVideos(videos))
                        }
                        viewModel.clearSelection()
                        hideAndDismiss(this)
                    }
                },
                enabled = state.selectedAthleteIds.isNotEmpty() && !state.isSharing,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AppTheme.colors.primaryButton)
            ) {
                Text("Send to athletes", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
private fun AthleteRow(athlete: Athlete, checked: Boolean, enabled: Boolean, onToggle: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onToggle).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = checked, onCheckedChange = { onToggle() }, enabled = enabled)
        Column {
            Text(athlete.name, style = MaterialTheme.typography.bodyLarge)
            if (athlete.sport.isNotEmpty() || athlete.team.isNotEmpty()) {
                Text(listOf(athlete.sport, athlete.team).filter { it.isNotEmpty() }.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
