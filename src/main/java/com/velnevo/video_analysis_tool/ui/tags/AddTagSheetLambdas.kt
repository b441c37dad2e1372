/*
 * Holds fixed composable slot contents for the add-tag sheet: a field label and two 14sp button
 * captions. They are stored as lambdas so callers can pass them straight into slot parameters.
 */
package com.velnevo.video_analysis_tool.ui.tags

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object AddTagSheetLambdas {

    val tagNameLabelLambda: @Composable () -> Unit = {
        Text(
            text = "Tag Name",
            fontSize = 14.sp
        )
    }

    /**
     * The RowScope receiver fits a button content slot. With no color given, the text takes the
     * surrounding content color.
     */
    val addTagButtonLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = "Add Tag",
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * The explicit onSurface keeps this caption's color independent of the button's content color.
     */
    val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        Text(
            "Cancel",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelMedium.copy(
                fontWeight = FontWeight.Medium,
                fontSize = 14.sp
            )
        )
    }
}
