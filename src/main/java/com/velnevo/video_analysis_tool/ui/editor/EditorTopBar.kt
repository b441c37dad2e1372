/*
 * The editor's top bar plus two icon helpers. The bar is a single row: close and the optional
 * previous/next arrows sit on the left, then a weighted spacer pushes the recording time,
 * record/stop, compare and the overflow menu to the right edge. Apart from whether the menu is
 * open, it holds no state. Each control only calls the callback it was given, and the caller
 * decides what recording, navigation and deletion do.
 */
package com.velnevo.video_analysis_tool.ui.editor

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Box
import com.velnevo.video_analysis_tool.R

/**
 * The editor's top bar: close, previous/next video of the list, voice-over record/stop with its
 * elapsed time, compare, and a menu with the video's details, export, share and delete.
 */
@Composable
fun EditorTopBar(
    modifier: Modifier = Modifier,
    isLandscape: Boolean,
    onBackClick: () -> Unit,
    onVideoClick: () -> Unit,
    onVoiceOverRecordClick: () -> Unit,
    onPreviousClick: () -> Unit,
    onNextClick: () -> Unit,
    canNavigatePrevious: Boolean,
    canNavigateNext: Boolean,
    isVoiceOverRecording: Boolean,
    voiceOverRecordingDuration: String,
    onEditTitleClick: () -> Unit,
    onEditTagsClick: () -> Unit,
    onEditAthleteClick: () -> Unit,
    onDownloadClick: () -> Unit,
    onShareClick: () -> Unit,
    onDeleteClick: () -> Unit,
) {
    // Every icon uses onPrimary, except the record control and its timer, which turn red while
    // recording.
    val tint = MaterialTheme.colorScheme.onPrimary
    // Plain remember: the menu closes again if the activity is recreated.
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = modifier.padding(horizontal = if (isLandscape) 16.dp else 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBackClick) {
            Icon(painterResource(R.drawable.baseline_close_24), contentDescription = "Close", tint = tint)
        }
        // Previous/next show only when the editor was opened on a list of videos.
        if (canNavigatePrevious || canNavigateNext) {
            // Both arrows stay in place when only one direction is possible, so the layout does
            // not jump; the unavailable one is disabled and faded to 30 percent alpha.
            IconButton(onClick = onPreviousClick, enabled = canNavigatePrevious) {
                Icon(Icons.Filled.KeyboardArrowLeft, contentDescription = "Previous video",
                    tint = if (canNavigatePrevious) tint else tint.copy(alpha = 0.3f))
            }
            IconButton(onClick = onNextClick, enabled = canNavigateNext) {
                Icon(Icons.Filled.KeyboardArrowRight, contentDescription = "Next video",
                    tint = if (canNavigateNext) tint else tint.copy(alpha = 0.3f))
            }
        }
        // The weight takes all free width, so everything after it is packed against the right edge
        // whether or not the arrows show.
        Spacer(Modifier.weight(1f))
        // voiceOverRecordingDuration is shown as given, formatted by the caller, and only while
        // recording.
        if (isVoiceOverRecording) {
            Text(voiceOverRecordingDuration, color = Color.Red, fontSize = 14.sp)
            Spacer(Modifier.width(4.dp))
        }
        // One button both starts and stops the voice-over; it just calls the callback, and
        // isVoiceOverRecording picks the icon, label and red tint.
        IconButton(onClick = onVoiceOverRecordClick) {
            Icon(
                if (isVoiceOverRecording) Icons.Filled.Stop else Icons.Filled.Mic,
                contentDescription = if (isVoiceOverRecording) "Stop voice-over" else "Record voice-over",
                tint = if (isVoiceOverRecording) Color.Red else tint,
            )
        }
        IconButton(onClick = onVideoClick) {
            Icon(painterResource(R.drawable.baseline_compare_24), contentDescription = "Compare", tint = tint)
        }
        // The Box makes the overflow button the DropdownMenu's anchor.
        Box {
            IconButton(onClick = { menuOpen = true }) {
                Icon(Icons.Filled.MoreVert, contentDescription = "More", tint = tint)
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Each item closes the menu before running its action, so an action that opens a
                // sheet or dialog does not leave the menu showing behind it.
                listOf(
                    "Edit title" to onEditTitleClick,
                    "Edit tags" to onEditTagsClick,
                    "Edit athlete" to onEditAthleteClick,
                    "Save to gallery" to onDownloadClick,
                    "Share" to onShareClick,
                    "Delete" to onDeleteClick,
                ).forEach { (label, action) ->
                    DropdownMenuItem(text = { Text(label) }, onClick = { menuOpen = false; action() })
                }
            }
        }
    }
}

/**
 * The share drawable as a 24 dp onPrimary icon; it has no click handler, so a caller wraps it in a
 * button.
 */
@Composable
fun ShareIconContent() {
    Icon(
        painter = painterResource(R.drawable.ic_share),
        contentDescription = "Share",
        modifier = Modifier.size(24.dp),
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}

/**
 * The delete counterpart of ShareIconContent, with the same size and tint.
 */
@Composable
fun DeleteIconContent() {
    Icon(
        painter = painterResource(R.drawable.ic_delete),
        contentDescription = "Delete",
        modifier = Modifier.size(24.dp),
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}
