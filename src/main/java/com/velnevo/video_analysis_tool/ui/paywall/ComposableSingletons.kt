/*
 * Keeps four icon lambdas as properties of one object, so each is built once and the same instance
 * is reused wherever it is passed as a composable slot. Each draws one drawable resource at 20dp
 * with no content description, which marks it as decorative.
 */
package com.velnevo.video_analysis_tool.ui.paywall

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.velnevo.video_analysis_tool.R

internal object ComposableSingletons {
    /**
     * The secondary tint is read from MaterialTheme each time the lambda runs, so it follows the
     * theme around the call site, not any theme present when the object was created.
     */
    internal val linkIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_link),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.secondary
        )
    }

    internal val cloudIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_cloud),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.secondary
        )
    }

    internal val sparkleIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_sparkle),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.secondary
        )
    }

    /**
     * This lambda differs from the other three only in its drawable resource.
     */
    internal val rocketIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_rocket),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.secondary
        )
    }
}
