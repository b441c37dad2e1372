/*
 * Holds fixed composable lambdas for a team members view: a back icon and the contents of two
 * buttons, Invite and Add. As vals of an object, each is built once and reused on every read,
 * while colours come from MaterialTheme when the lambda runs. Both button contents share one
 * layout: an 18 dp primary-tinted icon, a 4 dp gap and a semibold primary label.
 */
package com.velnevo.video_analysis_tool.ui.teams

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object TeamMembersScreenSingletons {

    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    /**
     * The RowScope receiver lets this fill a Material3 button's content slot, which lays its
     * children out in a row. The icon has no description because the Invite text beside it names
     * the action.
     */
    internal val inviteButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Groups,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.width(width = 4.dp))
        Text(
            text = "Invite",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * Mirrors the invite content above, so changing the size, gap or colour in only one would make
     * the two differ.
     */
    internal val addButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.width(width = 4.dp))
        Text(
            text = "Add",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold
        )
    }
}
