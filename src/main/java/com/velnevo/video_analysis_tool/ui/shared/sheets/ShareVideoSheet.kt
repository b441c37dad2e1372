/*
 * Bottom sheet that offers three ways to share a fixed list of videos: a system-share callback, a
 * save-to-gallery callback, and sending to chosen athletes. Athletes are loaded once from the
 * local database, and only those with a non-empty cloud id are listed. The sheet keeps the picked
 * athletes in a state list and hands a copy to onSendToAthletes. All the actual sharing happens in
 * the callbacks.
 */
package com.velnevo.video_analysis_tool.ui.shared.sheets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.ui.AppTheme
import com.velnevo.video_analysis_tool.ui.components.VisualEyesBottomSheetButton

/**
 * Share [videos]: through the system share sheet, to the gallery, or to the coach's linked
 * athletes (the ones with a cloud id), picked from a list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareVideoSheet(
    videos: List<Video>,
    onDismiss: () -> Unit,
    onShareViaSystem: (List<Video>) -> Unit,
    onDownload: (List<Video>) -> Unit,
    onSendToAthletes: (List<Video>, List<Athlete>) -> Unit,
) {
    // Loaded once when the sheet enters composition. A database error gives an empty list, which
    // hides the whole athlete section instead of showing an error.
    val athletes by produceState(emptyList<Athlete>()) {
        value = runCatching { MyApplication.db.athleteDao().getAll() }.getOrDefault(emptyList())
            .filter { !it.cloudUuid.isNullOrEmpty() }
    }
    // The picked list survives recomposition but not the sheet leaving composition, so each
    // opening starts with nobody picked.
    val picked = remember { mutableStateListOf<Athlete>() }
    // Passing true skips the partially expanded state, so the sheet opens fully.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(true),
        containerColor = MaterialTheme.colorScheme.background,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            VisualEyesBottomSheetButton(text = "Share", onClick = { onShareViaSystem(videos) }, textColor = MaterialTheme.colorScheme.onSurface)
            VisualEyesBottomSheetButton(text = "Save to gallery", onClick = { onDownload(videos) }, textColor = MaterialTheme.colorScheme.onSurface)
            // The header, the list and the send button appear only when at least one linked
            // athlete exists.
            if (athletes.isNotEmpty()) {
                Text("Athletes", style = MaterialTheme.typography.labelMedium, color = AppTheme.colors.pending)
                // The list is capped at 240dp, so a long roster scrolls inside the sheet instead
                // of pushing the send button out of view.
                LazyColumn(modifier = Modifier.heightIn(max = 240.dp)) {
                    items(athletes, key = { it.id }) { athlete ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable {
                                // Tapping the row toggles the athlete in or out, with membership
                                // checked by Athlete equality.
                                if (athlete in picked) picked.remove(athlete) else picked.add(athlete)
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onCheckedChange = null makes the checkbox display-only. The row's
                            // clickable handles the taps, so the whole row is the target.
                            Checkbox(checked = athlete in picked, onCheckedChange = null)
                            Text(athlete.name, modifier = Modifier.padding(start = 8.dp))
                        }
                    }
                }
                // The label pluralizes on the count: 1 gives "Send to 1 athlete", while 0 or 2
                // give "athletes". A tap with nobody picked does nothing, and toList passes a
                // snapshot that later toggles don't change.
                VisualEyesBottomSheetButton(
                    text = "Send to ${picked.size} athlete${if (picked.size == 1) "" else "s"}",
                    onClick = { if (picked.isNotEmpty()) onSendToAthletes(videos, picked.toList()) },
                    textColor = AppTheme.colors.primaryButton,
                )
            }
        }
    }
}
