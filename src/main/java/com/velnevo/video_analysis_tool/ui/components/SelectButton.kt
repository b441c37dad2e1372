/*
 * Pill-shaped outlined buttons for a selection mode: SelectButton shows the select or cancel
 * string depending on selected, and SelectAllButton shows Select All or Deselect All depending on
 * isAllSelected. Neither holds state; each passes taps straight to the caller's onClick, so the
 * caller must pass new flag values to change the labels.
 */
package com.velnevo.video_analysis_tool.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.ui.darkBorder

@Composable
fun SelectButton(
    selected: Boolean = false,
    onClick: () -> Unit
) {
    // Border and clickable come before padding, so the outline and the touch area both enclose the
    // 16 by 4 dp padding around the label.
    Box(
        modifier = Modifier
            .border(
                width = 0.5.dp,
                color = darkBorder,
                shape = CircleShape
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stringResource(if (selected) R.string.cancel else R.string.select),
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}

@Composable
fun SelectAllButton(
    isAllSelected: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .border(
                width = 0.5.dp,
                color = darkBorder,
                shape = CircleShape
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = if (isAllSelected) "Deselect All" else "Select All",
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}

@Composable
@Preview
fun SelectButtonPreview() {
    Column (verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Trailing lambdas give each button a no-op onClick, and the four calls show both states
        // of each button.
        SelectButton { }
        SelectButton(
            selected = true,
        ) {}
        SelectAllButton(
            isAllSelected = false,
        ) { }
        SelectAllButton(
            isAllSelected = true,
        ) { }
    }
}
