/*
 * Creates the messages inbox's shared composable lambdas once, as object properties, for reuse by
 * the screen and its previews. emptyInboxBody has the shape of Scaffold content, taking the
 * scaffold's PaddingValues, and emptyInboxPreview passes it straight to Scaffold so those insets
 * reach the body through padding(padding). The remaining previews render ConversationRow and
 * MessagesFilterChipsRow with sample entries and no-op callbacks.
 */
package com.velnevo.video_analysis_tool.ui.messages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the messages inbox and its previews.
internal object MessagesScreenSingletons {
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "Back",
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    /**
     * No tint is given here, so Material3's Icon falls back to LocalContentColor; the 28dp size is
     * larger than the icon's default of 24dp.
     */
    internal val newChatIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Add,
            "New chat",
            modifier = Modifier.size(28.dp)
        )
    }

    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            "Close",
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    // Scaffold body for the empty inbox: title plus empty state.
    internal val emptyInboxBody: @Composable (PaddingValues) -> Unit = { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // The 48dp spacer sets the title lower than the top inset alone would.
            Spacer(Modifier.height(48.dp))
            // Copying headlineLarge with FontStyle.Normal keeps the title upright even if the
            // theme's headline style is italic.
            Text(
                "Messages",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 16.dp),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineLarge.copy(fontStyle = FontStyle.Normal)
            )
            // Inside the Column, fillMaxSize lets the empty state take up the space left below the
            // title.
            MessagesEmptyState({}, Modifier.fillMaxSize())
        }
    }

    /**
     * The container colour is set explicitly to colorScheme.background, so the preview matches the
     * themed screen background.
     */
    internal val emptyInboxPreview: @Composable () -> Unit = {
        Scaffold(
            containerColor = MaterialTheme.colorScheme.background,
            content = emptyInboxBody
        )
    }

    internal val conversationRowsPreview: @Composable () -> Unit = {
        Column {
            // The preview indexes PreviewConversations[0..2], so that list needs at least three
            // entries; with fewer, the preview throws when it composes.
            ConversationRow(PreviewConversations[0], {})
            ConversationRow(PreviewConversations[1], {})
            ConversationRow(PreviewConversations[2], {})
        }
    }

    /**
     * ALL is passed as the selected filter, along with a no-op change handler and 16dp of padding
     * around the row.
     */
    internal val filterChipsPreview: @Composable () -> Unit = {
        MessagesFilterChipsRow(
            MessageFilter.ALL,
            {},
            Modifier.padding(16.dp)
        )
    }
}
