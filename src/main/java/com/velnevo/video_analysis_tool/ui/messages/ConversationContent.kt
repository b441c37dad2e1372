/*
 * Draws one conversation row of a lazy list by index and gives it a click action that opens that
 * chat. Below every row but the last it draws a faint divider inset 16dp on each side. The row
 * comes from items, while the divider test uses visibleConversations.
 */
package com.velnevo.video_analysis_tool.ui.messages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

class ConversationContent(private val items: List<ConversationItem>, private val navController: NavController, private val visibleConversations: List<ConversationItem>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val item = items[index]
        // Keyed on navController and item, so the same OpenChatAction is reused across
        // recompositions until either of them changes.
        val onClick = remember(navController, item) { OpenChatAction(navController, item) }
        ConversationRow(conversation = item, onClick = onClick)
        // With three visible conversations lastIndex is 2, so rows 0 and 1 get a divider and row 2
        // does not. An empty list gives -1, so no divider is drawn.
        if (index < visibleConversations.lastIndex) {
            HorizontalDivider(
                modifier = Modifier.padding(
                    start = 16.dp,
                    end = 16.dp
                ),
                thickness = 1.dp,
                color = MaterialTheme.colorScheme.onSurface.copy(
                    alpha = 0.1f
                )
            )
        }
    }
}
