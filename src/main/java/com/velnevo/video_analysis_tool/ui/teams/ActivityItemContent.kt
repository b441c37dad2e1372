/*
 * Renders one entry of the team activity list inside a lazy list by looking up the item at the
 * given index, drawing its ActivityRow and then a faint inset divider beneath it.
 */
package com.velnevo.video_analysis_tool.ui.teams

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnevo.video_analysis_tool.supabase.TeamActivityItem

internal class ActivityItemContent(private val items: List<TeamActivityItem>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val entry = items[index]
        ActivityRow(entry = entry)
        // The divider is inset 16dp on each side and uses the theme's onSurface colour at 8%
        // alpha.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
        )
    }
}
