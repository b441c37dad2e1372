/*
 * Draws a circular pose-detection toggle that keeps no state of its own. The caller passes
 * isEnabled and must change it after onToggleClick, or the look never changes. isEnabled sets both
 * the icon tint and the 1dp border, while showBackground only picks the container color.
 */
package com.velnevo.video_analysis_tool.ui.shared.pose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.ui.shared.OverlayChrome

@Composable
fun PoseToggleButton(
    modifier: Modifier = Modifier,
    isEnabled: Boolean,
    onToggleClick: () -> Unit,
    showBackground: Boolean = true,
) {
    // 44dp circular toggle. Background is gated by `showBackground`
    // (scrim when set, transparent otherwise). Active icon tinted
    // ve_primary with a thin ring around the active state; inactive
    // icon neutral.
    val bg = if (showBackground) OverlayChrome.toggleScrim else Color.Transparent
    // This resource color is used only as the active icon tint; the border takes
    // OverlayChrome.activeRing instead.
    val ring = colorResource(R.color.ve_primary)
    val tint = if (isEnabled) ring else OverlayChrome.icon

    // Elevation is zero, so no shadow is drawn even when the container is transparent.
    Card(
        modifier = modifier
            .size(44.dp)
            .clickable { onToggleClick() }
            .testTag("videoAnalysis.poseDetectionToggle"),
        shape = CircleShape,
        colors = CardDefaults.cardColors(containerColor = bg),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = if (isEnabled) BorderStroke(1.dp, OverlayChrome.activeRing) else null
    ) {
        // The Box repeats the 44dp size so the 24dp icon is centered in the whole circle.
        Box(
            modifier = Modifier.size(44.dp),
            contentAlignment = Alignment.Center
        ) {
            // The content description is a fixed label and does not report the on or off state.
            Icon(
                painter = painterResource(R.drawable.ic_pose_figure_stand),
                contentDescription = "Toggle Pose Detection",
                modifier = Modifier.size(24.dp),
                tint = tint
            )
        }
    }
}
