/*
 * Creates a fixed set of composable lambdas once, as properties of an object, so the chat screen
 * and its previews can reuse the same instances instead of building new lambdas at each call site.
 * The icon and divider lambdas take their colours from MaterialTheme.colorScheme.onSurface, so
 * they follow whatever theme encloses them. The lambdas with a RowScope or LazyItemScope receiver
 * can only be invoked inside a Row-scoped slot or a lazy list item. The preview lambdas pass
 * hard-coded sample data and no-op callbacks to MessageBubble, MessageInputBar, SharedVideoItem
 * and VideoFilterChips, so nothing they render reacts to input.
 */
package com.velnevo.video_analysis_tool.ui.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the chat screen and its previews.
internal object ChatScreenSingletons {
    /**
     * The "Back" string is the icon's content description, which is what accessibility services
     * read, since the icon itself shows no text.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "Back",
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    internal val menuIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.MoreVert,
            "Menu",
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    /**
     * The divider uses onSurface at 10% alpha rather than a fixed grey, so it stays faint against
     * both light and dark surfaces.
     */
    internal val divider: @Composable () -> Unit = {
        HorizontalDivider(
            thickness = 1.dp,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f)
        )
    }

    /**
     * The RowScope receiver lets this lambda go straight into any Row-scoped content slot, such as
     * a Material3 Button's content; its text is always white, whatever the theme.
     */
    internal val shareVideoLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Share video",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    // Centered timestamp header followed by a small gap.
    internal val timestampHeader: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // The time is a fixed literal, not read from any message, so every use of this header
            // shows the same label.
            Text(
                "8:30 AM",
                color = Color.Gray,
                fontSize = 12.sp
            )
        }
        Spacer(Modifier.height(8.dp))
    }

    internal val sentMessageBubblePreview: @Composable () -> Unit = {
        Box(Modifier.padding(16.dp)) {
            // This sample differs from the received one only in the third argument (true here,
            // false there) and in having no fifth argument.
            MessageBubble(
                ChatMessage(
                    "1",
                    MessageContent.Text("Hey coach, can you check my plant timing on the last rep?"),
                    true,
                    "8:30 AM"
                )
            )
        }
    }

    internal val receivedMessageBubblePreview: @Composable () -> Unit = {
        Box(Modifier.padding(16.dp)) {
            // The extra fifth argument is the only positional argument the sent sample leaves out.
            MessageBubble(
                ChatMessage(
                    "2",
                    MessageContent.Text("Yes, I'll review it now. Look for feedback around 2.1s."),
                    false,
                    "8:32 AM",
                    "Jordan Reyes"
                )
            )
        }
    }

    /**
     * Arrangement.spacedBy(8.dp) puts the 8dp gap only between the two bubbles, not before the
     * first or after the last.
     */
    internal val messageBubblePairPreview: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            MessageBubble(
                ChatMessage(
                    "1",
                    MessageContent.Text("Hey coach, can you check my plant timing?"),
                    true,
                    "8:30 AM"
                )
            )
            MessageBubble(
                ChatMessage(
                    "2",
                    MessageContent.Text("Yes, I'll review it now."),
                    false,
                    "8:32 AM",
                    "Jordan Reyes"
                )
            )
        }
    }

    /**
     * The empty string, followed by five no-op callbacks, previews the bar with nothing typed.
     */
    internal val emptyInputBarPreview: @Composable () -> Unit = {
        MessageInputBar("", {}, {}, {}, {}, {})
    }

    internal val shortTextInputBarPreview: @Composable () -> Unit = {
        MessageInputBar("Hey, thanks for", {}, {}, {}, {}, {})
    }

    /**
     * The text is long enough to wrap over several lines, so this preview shows how the bar lays
     * out multi-line input.
     */
    internal val longTextInputBarPreview: @Composable () -> Unit = {
        MessageInputBar(
            "This is a longer message that spans multiple lines to demonstrate how the input bar expands in height when typing longer messages. It should grow up to a maximum height.",
            {}, {}, {}, {}, {}
        )
    }

    internal val sharedVideoItemPreview: @Composable () -> Unit = {
        Box(Modifier.padding(16.dp)) {
            // The sample video is built from positional literals, with null as its last argument;
            // the trailing {} is a no-op callback.
            SharedVideoItem(
                SharedVideo("1", "Approach Run - Slow Motion", "0:24", "Jordan", false, "2mn ago", true, null),
                {}
            )
        }
    }

    /**
     * ALL is passed as the selected filter, with a no-op change handler, so the chips stay on ALL
     * in the preview.
     */
    internal val videoFilterChipsPreview: @Composable () -> Unit = {
        VideoFilterChips(VideoFilter.ALL, {}, "Jordan")
    }
}
