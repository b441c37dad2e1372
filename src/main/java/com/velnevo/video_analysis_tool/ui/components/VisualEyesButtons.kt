/*
 * Three button styles shared by the app's screens, all full width and 52 dp tall with rounded
 * corners. The filled and outlined buttons swap their content for a spinner while a load runs and
 * refuse clicks meanwhile. The bottom-sheet row has no loading state and always takes clicks.
 */
package com.velnevo.video_analysis_tool.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velnevo.video_analysis_tool.ui.AppTheme

/**
 * Full-width filled button. While [isLoading] it shows a spinner in place of [text] and takes no
 * clicks.
 */
@Composable
fun VisualEyesPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    enabled: Boolean = true
) {
    // isLoading overrides enabled, so a caller need not disable the button itself to stop a second
    // tap during the same request.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(52.dp),
        enabled = enabled && !isLoading,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = AppTheme.colors.primaryButton,
            contentColor = Color.White
        )
    ) {
        // The spinner is white like the text, so it reads on the primary button color.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Text(text = text, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Outlined sign-in button with a leading icon; a spinner replaces the icon while [isLoading]. */
@Composable
fun VisualEyesSocialButton(
    label: String,
    onClick: () -> Unit,
    iconContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false
) {
    // There is no separate enabled flag: only isLoading turns this button off.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(52.dp),
        enabled = !isLoading,
        shape = RoundedCornerShape(8.dp),
        border = BorderStroke(1.dp, AppTheme.colors.borderDark),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onSurface)
    ) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The fixed 24 dp slot holds either the caller's icon or the 20 dp spinner, so the
            // label does not shift sideways when one replaces the other.
            Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    iconContent()
                }
            }
            Spacer(Modifier.width(12.dp))
            Text(text = label, fontWeight = FontWeight.Medium)
        }
    }
}

/** A full-width text row of a bottom sheet, e.g. a sheet's confirm and cancel choices. */
@Composable
fun VisualEyesBottomSheetButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    textColor: Color = MaterialTheme.colorScheme.onSurface
) {
    // The container is onSurface at 8 percent alpha, giving a faint tinted row; only textColor
    // varies between rows, so a caller can set one choice apart by color.
    TextButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.textButtonColors(
            containerColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
        )
    ) {
        // titleMedium makes sheet choices larger than the text of the other two buttons, which
        // keep the default button style with a set weight.
        Text(text = text, color = textColor, style = MaterialTheme.typography.titleMedium)
    }
}
