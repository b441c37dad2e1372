/*
 * Bottom sheet for choosing a video's tags, backed by SelectTagViewModel, which holds the
 * most-used list, the search-filtered list and the selection as flows. The sheet seeds the
 * selection from currentTags and forwards each search edit and row tap to the view model. On Done
 * it reports the selection, then runs the hide-and-dismiss action. A tag can appear in both lists;
 * both rows share one selection, matched by id. TagRow draws one row, with a check mark when the
 * tag is selected.
 */
package com.velnevo.video_analysis_tool.ui.tags

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velnevo.video_analysis_tool.database.Tag
import com.velnevo.video_analysis_tool.ui.AppTheme
import com.velnevo.video_analysis_tool.ui.components.VisualEyesSearchBar
import com.velnevo.video_analysis_tool.ui.home.HideSheetAndDismissAction
import kotlinx.coroutines.launch

/**
 * Picks tags for a video: "most used" first, then all the user's tags, with a search field.
 * Starts from [currentTags]; Done hands the selection to [onTagsSelected].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SelectTagSheet(
    onDismiss: () -> Unit,
    onTagsSelected: (List<Tag>) -> Unit,
    currentTags: List<Tag>,
    onAddNewTagClick: () -> Unit,
    viewModel: SelectTagViewModel = viewModel()
) {
    // The same sheet state is passed to the hide action on Done, so the sheet is closed through it
    // rather than just removed.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // This scope runs the hide-and-dismiss coroutine, because hiding a sheet suspends.
    val scope = rememberCoroutineScope()
    val mostUsedTags by viewModel.mostUsedTags.collectAsState()
    val filteredTags by viewModel.filteredTags.collectAsState()
    val selectedTags by viewModel.selectedTags.collectAsState()
    // The query text is held here as well as sent to the view model, so the field shows exactly
    // what was typed.
    var query by remember { mutableStateOf("") }

    // Keyed on currentTags, so it runs on first composition and again only when a different list
    // is passed.
    LaunchedEffect(currentTags) { viewModel.setSelectedTags(currentTags) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = AppTheme.colors.bottomSheetBackground
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("Tags", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                TextButton(onClick = onAddNewTagClick) {
                    Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(18.dp))
                    Text("New tag")
                }
            }
            VisualEyesSearchBar(
                value = query,
                onValueChange = {
                    query = it
                    viewModel.updateSearchQuery(it)
                },
                placeholder = "Search tags"
            )
            Spacer(Modifier.height(8.dp))
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 400.dp)) {
                if (mostUsedTags.isNotEmpty()) {
                    item(content = SelectTagSheetLambdas.mostUsedTagHeaderLambda)
                    // The "most-" and "all-" prefixes keep keys unique within the single
                    // LazyColumn when one tag shows in both sections. Selection is matched by id,
                    // so another instance of the same tag still shows as selected.
                    items(mostUsedTags, key = { "most-${it.id}" }) { tag ->
                        TagRow(tag, selectedTags.any { it.id == tag.id }) { viewModel.toggleTagSelection(tag) }
                    }
                    item(content = SelectTagSheetLambdas.spacerLambda)
                }
                // The full list reflects the current search query, so it can empty out while the
                // most-used section still shows.
                if (filteredTags.isNotEmpty()) {
                    item(content = SelectTagSheetLambdas.allYourTagsHeaderLambda)
                    items(filteredTags, key = { "all-${it.id}" }) { tag ->
                        TagRow(tag, selectedTags.any { it.id == tag.id }) { viewModel.toggleTagSelection(tag) }
                    }
                }
                // The "no tags" item appears only when both lists are empty at once.
                if (mostUsedTags.isEmpty() && filteredTags.isEmpty()) {
                    item(content = SelectTagSheetLambdas.noTagsFoundLambda)
                }
            }
            Spacer(Modifier.height(12.dp))
            // The selection is reported first, synchronously. Hiding and dismissing then run in a
            // launched coroutine.
            Button(
                onClick = {
                    onTagsSelected(selectedTags)
                    scope.launch { HideSheetAndDismissAction(sheetState, onDismiss)(this) }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AppTheme.colors.primaryButton),
                content = SelectTagSheetLambdas.doneButtonLambda
            )
        }
    }
}

/**
 * Selected rows get a tinted rounded background, and unselected rows a fully transparent one, so
 * shape and padding stay the same either way. clickable comes before background and padding, so
 * the whole padded row is the tap target.
 */
@Composable
private fun TagRow(tag: Tag, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .background(
                if (selected) AppTheme.colors.semiTransparentBackground else MaterialTheme.colorScheme.surface.copy(alpha = 0f),
                RoundedCornerShape(8.dp)
            )
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(tag.name, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
        // The check icon appears only for selected tags and carries a content description.
        if (selected) {
            Icon(Icons.Filled.Check, contentDescription = "Selected", tint = AppTheme.colors.primaryButton)
        }
    }
}
