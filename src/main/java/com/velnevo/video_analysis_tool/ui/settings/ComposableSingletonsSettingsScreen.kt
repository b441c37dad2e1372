/*
 * Holds the settings screen's fixed pieces of UI as top-level composable lambdas, so callers pass
 * the same lambda instance each time instead of building a new one. Each value is either a
 * no-receiver slot (title, top bar, icons) or a RowScope slot meant for content laid out in a row.
 * Only settingsTitle reads a string resource. Every other label and content description is a
 * literal English string.
 */
package com.velnevo.video_analysis_tool.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.rememberNavController

import com.velnevo.video_analysis_tool.R

internal val settingsTitle: @Composable () -> Unit = {
    Text(
        stringResource(R.string.settings),
        style = MaterialTheme.typography.titleLarge
    )
}

@OptIn(ExperimentalMaterial3Api::class)
internal val settingsTopAppBar: @Composable () -> Unit = {
    TopAppBar(
        title = settingsTitle,
        colors = TopAppBarDefaults.mediumTopAppBarColors(
            containerColor = MaterialTheme.colorScheme.background,
        )
    )
}

/**
 * Forced to 20.dp. The copy and share icons below have no size modifier, so Icon applies its own
 * default sizing to them.
 */
internal val editCodeIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Edit,
        contentDescription = "Edit Code",
        modifier = Modifier.size(20.dp),
    )
}

internal val copyCodeIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(id = R.drawable.baseline_content_copy_24),
        contentDescription = "Copy Code"
    )
}

internal val shareCodeIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(id = R.drawable.baseline_share_24),
        contentDescription = "Share Code"
    )
}

internal val closeIconDialog: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.baseline_close_24),
        contentDescription = "Close",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurface
    )
}

/**
 * A RowScope receiver lets this be passed directly as the content slot of a composable that lays
 * its children out in a row.
 */
internal val cancelButtonTextDialog: @Composable RowScope.() -> Unit = {
    Text(
        "Cancel",
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * The text color is fixed white and does not change with the color scheme, unlike the cancel
 * labels, which inherit the surrounding content color.
 */
internal val switchButtonText: @Composable RowScope.() -> Unit = {
    Text(
        "Switch",
        color = Color.White,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Inside the row these appear left to right: a 20.dp icon, an 8.dp gap, then the label.
 */
internal val logoutButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.baseline_logout_24),
        contentDescription = "Logout",
        modifier = Modifier.size(20.dp)
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(
        text = "Logout",
        style = MaterialTheme.typography.bodyMedium.copy(
            fontWeight = FontWeight.Medium
        )
    )
}

/**
 * Has the same icon, size and tint as closeIconDialog but is a separate value, so a change to one
 * does not reach the others.
 */
internal val closeIconSecond: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.baseline_close_24),
        contentDescription = "Close",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurface
    )
}

internal val cancelButtonTextSecond: @Composable RowScope.() -> Unit = {
    Text(
        "Cancel",
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
    )
}

internal val saveButtonText: @Composable RowScope.() -> Unit = {
    Text(
        "Save",
        color = Color.White,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
    )
}

internal val closeIconThird: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.baseline_close_24),
        contentDescription = "Close",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurface
    )
}

internal val cancelButtonTextThird: @Composable RowScope.() -> Unit = {
    Text(
        "Cancel",
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
    )
}

internal val closeIconFourth: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.baseline_close_24),
        contentDescription = "Close",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurface
    )
}

internal val cancelButtonTextFourth: @Composable RowScope.() -> Unit = {
    Text(
        "Cancel",
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Builds SettingsScreen with a NavController that rememberNavController creates and keeps across
 * recompositions of this lambda; no navigation graph is set on it here.
 */
internal val settingsPreview: @Composable () -> Unit = {
    SettingsScreen(rememberNavController())
}
