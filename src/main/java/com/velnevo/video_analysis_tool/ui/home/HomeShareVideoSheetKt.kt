/*
 * Holds ready-made composable lambdas whose receiver is LazyItemScope, so each can be given
 * directly as the content of a lazy list item. Because they are vals of an object, each lambda is
 * built once and the same instance is reused on every recomposition. The three section headers
 * share one style (12sp semibold labelMedium, the pending color, 8dp above and 4dp below) and
 * differ only in their text. The loading and empty rows share one layout: a full-width box with
 * 32dp of vertical padding that centers its single child.
 */
package com.velnevo.video_analysis_tool.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnevo.video_analysis_tool.ui.AppTheme

/**
 * Shared list items used by the share-video sheet: section headers, the loading row
 * and the empty-state row.
 */
internal object HomeShareVideoSheetSingletons {

    // Section header for athletes the video was already shared with.
    internal val alreadySharedHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Already Shared",
            style = MaterialTheme.typography.labelMedium.copy(
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            ),
            color = AppTheme.colors.pending,
            modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
        )
    }

    // Section header for the athlete list.
    internal val athletesHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Athletes",
            style = MaterialTheme.typography.labelMedium.copy(
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            ),
            color = AppTheme.colors.pending,
            modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
        )
    }

    // Section header for athletes without a linked account.
    internal val notLinkedHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Not Linked",
            style = MaterialTheme.typography.labelMedium.copy(
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            ),
            color = AppTheme.colors.pending,
            modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
        )
    }

    // Centered spinner shown while the athletes are loading.
    internal val loadingRow: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 32.dp),
            contentAlignment = Alignment.Center
        ) {
            // No progress value is passed, so the spinner is indeterminate. At 32dp plus 32dp of
            // padding above and below, the row is about 96dp tall. It uses the linked color, while
            // every text item here uses pending.
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp),
                color = AppTheme.colors.linked
            )
        }
    }

    // Empty state when there are no athletes.
    internal val emptyStateRow: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 32.dp),
            contentAlignment = Alignment.Center
        ) {
            // The Box centers the text block as a whole, but TextAlign.Center is still needed so
            // each line is centered when the message wraps on a narrow width.
            Text(
                text = "No athletes found",
                style = MaterialTheme.typography.bodyLarge,
                color = AppTheme.colors.pending,
                textAlign = TextAlign.Center
            )
        }
    }
}
