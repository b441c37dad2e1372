/*
 * Lets the user set a default colour for each drawing tool. One tool is edited at a time, and its
 * colour is held locally as an Int until Save writes it through updateToolColor. The list reads
 * each tool's stored colour with getToolColor, and a counter bumped on save makes those reads run
 * again. The palette changes only the local colour, so the selected row previews the unsaved pick
 * while the other rows show stored values.
 */
package com.velnevo.video_analysis_tool.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.ui.AppTheme
import com.velnevo.video_analysis_tool.ui.shared.drawing.ColorPalette
import com.velnevo.video_analysis_tool.utils.DrawingTool

/** Default colour per drawing tool, saved under the key the editor and compare read. */
@Composable
fun ToolColorsScreen(navController: NavController) {
    val viewModel: SettingsViewModel = viewModel()
    // Editing starts on STRAIGHT_LINE, and color below is seeded from that same tool's stored
    // value, so the two begin paired.
    var tool by remember { mutableStateOf(DrawingTool.STRAIGHT_LINE) }
    // mutableIntStateOf holds the colour as a primitive int, the form passed to both Color(Int)
    // and the palette.
    var color by remember { mutableIntStateOf(viewModel.getToolColor(DrawingTool.STRAIGHT_LINE)) }
    // Bumped on save so the swatches re-read the stored colours.
    var saved by remember { mutableIntStateOf(0) }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { navController.popBackStack() }, content = ToolColorsScreenSingletons.closeIcon)
            ToolColorsScreenSingletons.title()
        }
        // weight(1f) gives the list only the space left after the header, palette and button, so
        // those stay visible while the list scrolls.
        LazyColumn(Modifier.weight(1f)) {
            // Each row remembers its stored colour keyed on saved and the tool, so getToolColor
            // runs again only after a save or when the row shows another tool.
            items(SettingsViewModel.DRAWING_TOOLS) { item ->
                val stored = remember(saved, item) { viewModel.getToolColor(item) }
                // Tapping a row switches the edited tool and replaces any unsaved palette pick
                // with that tool's stored colour.
                Row(
                    Modifier.fillMaxWidth()
                        .background(if (item == tool) AppTheme.colors.selectedState else Color.Transparent)
                        .clickable { tool = item; color = viewModel.getToolColor(item) }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An icon is drawn only when TOOL_ICONS has an entry for the tool; the name
                    // below falls back to the enum name.
                    SettingsViewModel.TOOL_ICONS[item]?.let {
                        Icon(painterResource(it), contentDescription = null, modifier = Modifier.size(24.dp))
                    }
                    Spacer(Modifier.width(12.dp))
                    Text(SettingsViewModel.TOOL_DISPLAY_NAMES[item] ?: item.name, modifier = Modifier.weight(1f))
                    // The swatch shows the in-progress colour for the selected row and the stored
                    // colour for the others; Color(Int) reads the value as packed ARGB.
                    Box(Modifier.size(20.dp).background(Color(if (item == tool) color else stored), CircleShape))
                }
            }
        }
        // Picking a colour changes only local state; nothing is saved until the button is pressed.
        ColorPalette(selectedColor = color, onColorSelected = { color = it })
        // Bumping saved after the write invalidates every row's remembered colour, so each swatch
        // re-reads what was stored.
        Button(
            onClick = { viewModel.updateToolColor(tool, color); saved++ },
            colors = ButtonDefaults.buttonColors(containerColor = AppTheme.colors.primaryButton),
            modifier = Modifier.fillMaxWidth(),
            content = ToolColorsScreenSingletons.saveColorDefaultLabel,
        )
    }
}
