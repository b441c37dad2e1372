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

/**
 * Each lambda here captures no state, so it is built once when the object loads and the same
 * instance is handed over on every recomposition.
 */
object TeamMemberDetailScreenSingletons {

    /**
     * Tinted onSurface so the icon stays readable on the top bar in both light and dark schemes.
     */
    internal val `lambda$_617748587`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    internal val `lambda$_164778341`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = "More",
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    /**
     * A null contentDescription means screen readers skip this icon.
     */
    internal val `lambda$469250031`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Block, contentDescription = null)
    }

    internal val `lambda$_1531563845`: @Composable () -> Unit = {
        Text(text = "Report")
    }

    internal val `lambda$592514968`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Flag, contentDescription = null)
    }

    /**
     * The error color marks Remove as the destructive choice, while Cancel keeps the default
     * style.
     */
    internal val `lambda$1807072086`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Remove",
            color = MaterialTheme.colorScheme.error
        )
    }

    internal val `lambda$21668824`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val `lambda$_1264880227`: @Composable () -> Unit = {
        Text(text = "Remove from team?")
    }

    internal val `lambda$247711231`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Block",
            color = MaterialTheme.colorScheme.error
        )
    }

    internal val `lambda$_1832872447`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    /**
     * This text promises that blocking leaves team membership unchanged.
     */
    internal val `lambda$1998746247`: @Composable () -> Unit = {
        Text(
            text = "They won't be able to message you in direct chats, and you won't see their messages. This doesn't remove them from the team."
        )
    }
}
