/*
 * Keeps composable lambdas as shared values, so each icon and the scaffold body is created once
 * and reused rather than rebuilt at every call site. The scaffold value wraps scaffoldContent,
 * which pads a Box by the scaffold's insets and shows VideoListScreen with its own NavController.
 */
package com.velnevo.video_analysis_tool.ui.collections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.rememberNavController
import com.velnevo.video_analysis_tool.ui.AppTheme
import com.velnevo.video_analysis_tool.ui.pendingBorderColor

/**
 * Internal, so these lambdas are visible only within this module.
 */
internal object ComposableSingletonsVideoListScreenKt {
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
    }
    val shareIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.IosShare,
            contentDescription = "Share",
            tint = AppTheme.colors.pending,
        )
    }
    val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Delete,
            contentDescription = "Delete",
            tint = pendingBorderColor,
        )
    }
    /**
     * Sized to 14 dp, smaller than the Material 3 default icon size of 24 dp.
     */
    val removeFilterIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Remove filter",
            modifier = Modifier.size(14.dp),
        )
    }
    val scaffoldContent: @Composable (PaddingValues) -> Unit = { paddingValues ->
        Box(modifier = Modifier.padding(paddingValues), contentAlignment = Alignment.TopStart) {
            // Remembered here, so it survives recomposition but belongs to no outer navigation
            // graph.
            val navController = rememberNavController()
            // Fixed arguments, so this scaffold always shows the same list.
            VideoListScreen(
                navController,
                "videos",
                "",
                "All Videos",
            )
        }
    }
    /**
     * A Scaffold with content only and no top or bottom bar.
     */
    val scaffold: @Composable () -> Unit = {
        Scaffold(content = scaffoldContent)
    }
}
