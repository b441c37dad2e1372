/*
 * Holds composable lambdas in top-level vals for the connect-athlete dialog: a close icon, a
 * sample code line, the explanatory body text and the add-without-sharing label. Each lambda reads
 * colors and typography from MaterialTheme when it composes, so it follows whatever theme wraps
 * the call site. The receiver types (AnimatedVisibilityScope, RowScope) let two of them be passed
 * straight into slots that expect those scopes. The three private previews call
 * ConnectAthleteDialog with no-op callbacks in a default, request-sent and error state.
 */
package com.velnevo.video_analysis_tool.ui.athletes

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnevo.video_analysis_tool.R

/**
 * The contentDescription from R.string.close gives screen readers a label for the icon, and the
 * 20dp size keeps it small next to the dialog title.
 */
internal val closeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(id = R.string.close),
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurface
    )
}

/**
 * The code is a literal rather than a string resource, so it reads the same in every locale, and
 * alpha 0.5f dims onSurface to half opacity so it looks like a hint rather than typed text.
 */
internal val sampleCodeText: @Composable () -> Unit = {
    Text(
        text = "AAAA1234",
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
        style = MaterialTheme.typography.bodyMedium.copy(
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    )
}

/**
 * The AnimatedVisibilityScope receiver lets this lambda be passed directly as AnimatedVisibility
 * content, though the body never uses the scope.
 */
internal val animatedContent: @Composable (AnimatedVisibilityScope.() -> Unit) = {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Explanation paragraph
        Text(
            text = stringResource(id = R.string.connection_code_explanation),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodySmall.copy(
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 17.sp
            )
        )

        // spacedBy(8.dp) also puts a gap on each side of this Spacer, so consecutive texts end up
        // 8 + 8 + 8 = 24dp apart, not 8dp.
        Spacer(modifier = Modifier.height(8.dp))

        // "How it works" label
        Text(
            text = stringResource(id = R.string.how_it_works),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium.copy(
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                textDecoration = TextDecoration.Underline,
                lineHeight = 17.sp
            )
        )
        
        Spacer(modifier = Modifier.height(8.dp))

        // Steps without indentation
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The four step strings are resolved on each composition in this fixed order and drawn
            // as separate Texts, with 16dp gaps, so each step reads as its own item.
            listOf(
                stringResource(id = R.string.find_your_code),
                stringResource(id = R.string.share_it),
                stringResource(id = R.string.enter_the_code),
                stringResource(id = R.string.start_sharing)
            ).forEach { step ->
                Text(
                    text = step,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodySmall.copy(
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = 17.sp
                    )
                )
            }
        }

        // This uses the same 24dp spacing pattern as above, and the italic style sets the premium
        // note apart from the steps.
        Spacer(modifier = Modifier.height(8.dp))

        // Premium note (italic)
        Text(
            text = stringResource(id = R.string.premium_users_note),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodySmall.copy(
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                fontStyle = FontStyle.Italic,
                lineHeight = 17.sp
            )
        )
    }
}

/**
 * The RowScope receiver matches a Row-shaped content slot, such as a button's content, and the
 * primary color marks the text as an action.
 */
internal val addWithoutSharingButtonText: @Composable (RowScope.() -> Unit) = {
    Text(
        text = stringResource(id = R.string.add_without_video_sharing),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodyMedium.copy(
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 18.sp
        ),
        textAlign = TextAlign.Center
    )
}

/**
 * uiState is not passed here, so the dialog uses its own default for that parameter.
 */
private val previewDefault: @Composable (() -> Unit) = {
    ConnectAthleteDialog(
        onDismiss = { },
        onConfirm = { },
        onNavigateToPairAthlete = { }
    )
}

/**
 * requestSent = true together with isError = false shows the success path with a confirmation
 * message.
 */
private val previewRequestSent: @Composable (() -> Unit) = {
    ConnectAthleteDialog(
        onDismiss = { },
        onConfirm = { },
        onNavigateToPairAthlete = { },
        uiState = ConnectionDialogState(
            requestSent = true,
            message = "Request sent to John Smith",
            isError = false
        )
    )
}

/**
 * Only isError and message are set here, so requestSent keeps its default value.
 */
private val previewInvalidCode: @Composable (() -> Unit) = {
    ConnectAthleteDialog(
        onDismiss = { },
        onConfirm = { },
        onNavigateToPairAthlete = { },
        uiState = ConnectionDialogState(
            isError = true,
            message = "Invalid code. Please check and try again."
        )
    )
}
