package com.velnevo.video_analysis_tool.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The primary search bar for the VisualEyes application. This component combines the search
 * input, filter chips, and search suggestions into a single column.
 *
 * If [activeFilters] are provided, the placeholder text is hidden to allow space for the
 * filter chips and the field is no longer limited to a single line.
 *
 * @param value The current text input from the user.
 * @param onValueChange A callback invoked when the search query changes.
 * @param placeholder The primary text to display when no filters are active.
 * @param modifier The modifier to be applied to the root of the composable.
 * @param activeFilters An optional composable slot for displaying the filter chips.
 * @param suggestions An optional composable slot for displaying the search suggestions panel.
 */
@Composable
fun VisualEyesSearchBar(
    value: String = "",
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    activeFilters: (@Composable () -> Unit)? = null,
    suggestions: (@Composable () -> Unit)? = null,
) {
    // --- Styling ---
    val contentColor = MaterialTheme.colorScheme.onSurface
    val primaryColor = MaterialTheme.colorScheme.primary
    // The fill derives from onSurface at 10% alpha, so it follows light and dark themes. It is
    // identical focused and unfocused; only the border, transparent when unfocused, marks focus.
    val containerColor = contentColor.copy(alpha = 0.1f)
    val shape = RoundedCornerShape(8.dp)

    // Suggestions render below the field in this Column, so they take the width given by modifier.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A minimum height rather than a fixed one lets the field grow taller when filters make it
        // multi-line.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .heightIn(min = 56.dp)
                .fillMaxWidth(),
            leadingIcon = {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        modifier = Modifier.padding(start = 4.dp),
                        imageVector = Icons.Default.Search,
                        contentDescription = "Search",
                        tint = contentColor.copy(alpha = 0.6f)
                    )
                    // Filter chips sit in the leading-icon slot, after the search icon in the same
                    // Row, so they appear inline before the typed text. When they are present, the
                    // placeholder is hidden and the field may wrap to several lines.
                    activeFilters?.invoke()
                }
            },
            placeholder = {
                if (activeFilters == null) Text(placeholder)
            },
            trailingIcon = {
                if (value.isNotEmpty()) {
                    // Clearing goes through onValueChange, so the caller's state stays the only
                    // owner of the text. The button appears only while the text is non-empty.
                    IconButton(
                        onClick = { onValueChange("") },
                        content = { Icon(Icons.Default.Clear, "Clear search") }
                    )
                }
            },
            singleLine = activeFilters == null,
            shape = shape,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = contentColor,
                unfocusedTextColor = contentColor,
                focusedContainerColor = containerColor,
                unfocusedContainerColor = containerColor,
                cursorColor = primaryColor,
                focusedBorderColor = primaryColor,
                unfocusedBorderColor = Color.Transparent,
                focusedLabelColor = primaryColor,
                unfocusedLabelColor = contentColor.copy(alpha = 0.6f)
            )
        )

        // Render the suggestions panel if provided.
        suggestions?.invoke()
    }
}
