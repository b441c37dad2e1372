/*
 * Draws one contact row of the new-chat lazy list by index, with a selection callback bound to
 * that contact.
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

class NewChatContactContent(private val items: List<NewChatContact>, private val onContactSelected: (NewChatContact) -> Unit, private val visible: List<NewChatContact>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val contact = items[index]
        // Keyed on the callback and the contact, so the same NewChatContactSelection is reused
        // until one of them changes.
        val onClick = remember(onContactSelected, contact) { NewChatContactSelection(onContactSelected, contact) }
        NewChatContactRow(contact = contact, onClick = onClick)
        // The row comes from items but the divider test uses visible. With two visible contacts
        // only index 0 gets a divider, and an empty visible list gives none.
        if (index < visible.lastIndex) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                thickness = 1.dp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f)
            )
        }
    }
}
