/*
 * Holds fixed pieces of composable UI as top-level lambda values, each created once so the same
 * instance is passed wherever it is used. Each receiver type matches the slot it fits:
 * LazyItemScope for a lazy list item, RowScope for row-shaped content such as a button's label,
 * ColumnScope for column content, and no receiver for plain slots. Colors are read from
 * MaterialTheme and AppTheme only when a lambda runs, so they follow whichever theme is active at
 * that point.
 */
package com.velnevo.video_analysis_tool.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnevo.video_analysis_tool.ui.AppTheme

/**
 * Static composable content used by the deleted videos settings screen.
 */

internal val titleLambda: @Composable () -> Unit = {
    Text(
        "Deleted Videos",
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.titleLarge.copy(
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontStyle = FontStyle.Normal
        )
    )
}

/**
 * The content description is the label screen readers announce for this back icon.
 */
internal val backIconLambda: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = MaterialTheme.colorScheme.onSurface
    )
}

/**
 * The LazyItemScope receiver lets this be passed directly as a lazy list item's content; it calls
 * InfoBanner with no arguments.
 */
internal val infoBannerLambda: @Composable LazyItemScope.() -> Unit = {
    InfoBanner()
}

/**
 * Color.White is fixed rather than taken from the color scheme, so this label does not change
 * between themes.
 */
internal val upgradeTextLambda: @Composable RowScope.() -> Unit = {
    Text("Upgrade to Premium", color = Color.White, fontWeight = FontWeight.SemiBold)
}

/**
 * Arrangement.Top and Alignment.Start are Column's defaults, written out explicitly here.
 */
internal val recoveryCardLambda: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Recovery period",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
        )
        Spacer(Modifier.height(4.dp))
        // The 30-day period is only fixed text here; it is not derived from any value in this
        // file.
        Text(
            "Deleted videos are kept for 30 days. After that, they're permanently removed.",
            color = AppTheme.colors.pending,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * No color is set, so the text takes the content color of the container it is placed in.
 */
internal val recoverButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Recover", fontSize = 13.sp, fontWeight = FontWeight.Medium)
}

// Bottom sheet header with a centered drag handle
internal val bottomSheetLambda: @Composable () -> Unit = {
    Column {
        // The 16dp strip has only its top corners rounded by 12dp, so its square bottom edge meets
        // the content below without a gap.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(16.dp)
                .background(
                    color = AppTheme.colors.bottomSheetBackground,
                    shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // A 100dp corner radius is clamped to half the 2dp height, which gives the 32dp bar
            // fully rounded ends; alpha 0.5 makes it half as opaque as onSurface.
            Box(
                modifier = Modifier
                    .width(32.dp)
                    .height(2.dp)
                    .background(
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        shape = RoundedCornerShape(100.dp)
                    )
            )
        }
    }
}

/**
 * Setting the size to 20dp makes this icon smaller than Icon's default 24dp.
 */
internal val closeIconLambda: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = "Close",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurface
    )
}

/**
 * With no color given, the label uses the content color supplied by the enclosing button.
 */
internal val cancelButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Cancel", fontWeight = FontWeight.SemiBold)
}
