/*
 * Holds fixed composable lambdas for a team member detail view: icons, button labels and dialog
 * text for its back, more, report, remove and block actions. Each is a val in an object, so it is
 * built once and every read returns the same lambda instance. Colours are still read from
 * MaterialTheme when a lambda runs, so they follow the active theme. Lambdas typed RowScope.() fit
 * row-based slots such as Material3 button content, and the rest fit plain composable slots.
 */
package com.velnevo.video_analysis_tool.ui.teams

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object TeamMemberDetailScreenSingletons {

    /**
     * Unlike the block and report icons, this one has a spoken description, so screen readers
     * announce it.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    internal val moreIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = "More",
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    /**
     * A null content description marks this icon as decorative, so accessibility services skip it.
     */
    internal val blockIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Block, contentDescription = null)
    }

    internal val reportLabel: @Composable () -> Unit = {
        Text(text = "Report")
    }

    internal val reportIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Flag, contentDescription = null)
    }

    /**
     * Drawn in the theme's error colour to mark removal as destructive, while the matching cancel
     * label keeps the default colour.
     */
    internal val removeConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Remove",
            color = MaterialTheme.colorScheme.error
        )
    }

    internal val removeCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val removeDialogTitle: @Composable () -> Unit = {
        Text(text = "Remove from team?")
    }

    internal val blockConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Block",
            color = MaterialTheme.colorScheme.error
        )
    }

    internal val blockCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val blockDialogText: @Composable () -> Unit = {
        Text(
            text = "They won't be able to message you in direct chats, and you won't see their messages. This doesn't remove them from the team."
        )
    }
}
