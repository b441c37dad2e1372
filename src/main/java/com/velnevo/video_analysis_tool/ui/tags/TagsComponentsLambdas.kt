/*
 * Provides one composable tag icon as a stored lambda with no receiver, so it fits plain icon
 * slots.
 */
package com.velnevo.video_analysis_tool.ui.tags

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.velnevo.video_analysis_tool.R

/**
 * The white tint is fixed, so it is not adjusted for light or dark theme.
 */
object TagsComponentsLambdas {
    // White 22dp tag icon
    val tagIconLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_tag),
            contentDescription = "Tag",
            tint = Color(0xFFFFFFFF),
            modifier = Modifier.size(22.dp)
        )
    }
}
