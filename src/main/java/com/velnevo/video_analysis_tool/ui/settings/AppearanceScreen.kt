/*
 * Shows the theme choices and stores the tapped one through MyApplication.setThemeMode, while
 * themeModeFlow supplies the stored mode so the marked row follows each tap. The labels System,
 * Light and Dark are also the stored values, and a row counts as in use when the stored mode
 * equals its label.
 */
package com.velnevo.video_analysis_tool.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.ui.AppTheme

/**
 * The app's appearance: a tap on System, Light or Dark stores that theme choice; the one in force is
 * marked, and System shows the mode the device currently gives.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppearanceScreen(navController: NavController) {
    // Read on each composition, so the System row's detail follows the device switching between
    // light and dark.
    val dark = isSystemInDarkTheme()
    // The stored mode as a string. A value equal to none of the three labels leaves every row
    // dimmed.
    val mode by MyApplication.themeModeFlow.collectAsState()
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = AppearanceScreenSingletons.title,
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }, content = AppearanceScreenSingletons.backIcon)
                },
                actions = AppearanceScreenSingletons.actionsSpacer,
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(painterResource(R.drawable.ic_theme), contentDescription = null, modifier = Modifier.size(24.dp))
                Spacer(Modifier.width(12.dp))
                Text("Theme", style = MaterialTheme.typography.titleMedium)
            }
            // The label here is also the value a tap stores, so it must match the string compared
            // with mode.
            ModeRow(R.drawable.system_mode, "System", "Follows your device (${if (dark) "dark" else "light"} now)", mode == "System")
            ModeRow(R.drawable.light_mode, "Light", null, mode == "Light")
            ModeRow(R.drawable.dark_mode, "Dark", null, mode == "Dark")
        }
    }
}

@Composable
private fun ModeRow(icon: Int, label: String, detail: String?, inUse: Boolean) {
    // The whole row is the tap target, and tapping the row already in use stores the same value
    // again.
    Row(
        Modifier.fillMaxWidth().clickable { MyApplication.setThemeMode(label) }.padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Rows not in use are dimmed with the pending colour.
            Text(label, color = if (inUse) MaterialTheme.colorScheme.onSurface else AppTheme.colors.pending)
            detail?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = AppTheme.colors.pending) }
        }
    }
}
