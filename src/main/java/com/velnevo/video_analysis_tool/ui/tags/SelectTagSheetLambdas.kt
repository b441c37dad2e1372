/*
 * Supplies the section pieces of the tag-picking sheet's list and its Done caption as stored
 * composable lambdas. LazyItemScope receivers let each piece be passed directly as a lazy list
 * item's content, while the Done caption takes RowScope for a button slot. Visible text comes from
 * string resources, so it follows the device locale.
 */
package com.velnevo.video_analysis_tool.ui.tags

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnevo.video_analysis_tool.R

object SelectTagSheetLambdas {

    /**
     * Header above the most-used tags. Zero horizontal padding adds no inset beyond the list's
     * own; only 8dp above and below.
     */
    val mostUsedTagHeaderLambda: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.most_used_tag), // ✅ localized
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp)
        )
    }

    /**
     * Emits only a 16dp gap, usable as a separate list item between sections.
     */
    val spacerLambda: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }

    /**
     * Uses the same styling and padding as the most-used header, so both section titles look
     * alike.
     */
    val allYourTagsHeaderLambda: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.all_your_tags), // ✅ localized
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp)
        )
    }

    /**
     * Empty-state item: the Box fills the row width and centers the message, with 32dp above and
     * below.
     */
    val noTagsFoundLambda: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 32.dp),
            contentAlignment = Alignment.Center
        ) {
            // Fixed gray rather than a theme color, so it does not change with light or dark
            // theme. Center alignment matters when the text wraps.
            Text(
                stringResource(R.string.no_tags_found), // ✅ localized
                style = MaterialTheme.typography.bodyLarge,
                color = Color.Gray,
                textAlign = TextAlign.Center
            )
        }
    }

    // Use for the Done button
    val doneButtonLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.done), // ✅ localized
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelMedium.copy(
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp
            )
        )
    }
}
