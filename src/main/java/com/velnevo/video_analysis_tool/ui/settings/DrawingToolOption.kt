/*
 * Shows one selectable tool cell: the icon comes from a resource id, and a rounded highlight
 * appears behind it only while the caller marks it selected. A tap only calls back, so the
 * selection state lives with the caller.
 */
package com.velnevo.video_analysis_tool.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.velnevo.video_analysis_tool.ui.AppTheme
import com.velnevo.video_analysis_tool.utils.DrawingTool

/** One cell of the default-tool grid: the tool's icon, highlighted when selected. */
@Composable
fun DrawingToolOption(tool: DrawingTool, iconRes: Int, isSelected: Boolean, onClick: () -> Unit) {
    // The padding order matters. The outer 4dp sits outside the highlight and the click area,
    // which keeps a gap between neighbouring cells. The inner 8dp sits inside both, so the tap
    // target and the highlight grow around the icon.
    Column(
        Modifier.padding(4.dp)
            .background(if (isSelected) AppTheme.colors.selectedState else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The enum name is used as the accessibility label.
        Icon(painterResource(iconRes), contentDescription = tool.name, modifier = Modifier.size(28.dp))
    }
}

