/*
 * Keeps fixed Compose content lambdas for the team settings screen in `val`s of one object, so
 * each lambda is created once and every caller reuses the same instance. None of them holds state.
 * Each reads `MaterialTheme` only when it runs, so its colors follow whatever theme is in effect
 * where it is placed.
 */
package com.velnevo.video_analysis_tool.ui.teams

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Shared composable content for the team settings screen: the leave icon,
 * the invite code buttons and the delete/leave confirmation dialogs.
 */
object TeamSettingsScreenSingletons {

    /**
     * `contentDescription` gives screen readers a label, because the icon carries no visible text.
     */
    internal val leaveIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.Logout,
            contentDescription = "Leave team",
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    /**
     * The `RowScope` receiver fits these into Row-scoped content slots, such as a button's label,
     * and means they can only be invoked inside a `RowScope`.
     */
    internal val saveCodeLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Save code",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * `copy(alpha = 0.7f)` keeps the `onSurface` color at 70% opacity, so Cancel reads as
     * secondary next to the primary-colored actions.
     */
    internal val cancelCodeEditLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Cancel",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
        )
    }

    internal val editCodeLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Edit code",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold
        )
    }

    internal val regenerateCodeLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Generate new",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * The error color marks the destructive confirm action, set against an uncolored Cancel.
     */
    internal val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }

    /**
     * With no color given, `Text` falls back to the surrounding content color.
     */
    internal val deleteCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Title and body lambdas take no receiver, so they fit plain slots such as a dialog's title
     * and text.
     */
    internal val deleteDialogTitle: @Composable () -> Unit = {
        Text("Delete team?")
    }

    internal val deleteDialogText: @Composable () -> Unit = {
        Text("This permanently deletes the team, its chat, and shared content for everyone.")
    }

    /**
     * The leave dialog pieces follow the same pattern as the delete ones.
     */
    internal val leaveConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Leave", color = MaterialTheme.colorScheme.error)
    }

    internal val leaveCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val leaveDialogTitle: @Composable () -> Unit = {
        Text("Leave team?")
    }

    internal val leaveDialogText: @Composable () -> Unit = {
        Text("You'll lose access to this team's chat and shared videos. You can request to rejoin later.")
    }
}
