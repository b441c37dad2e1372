/*
 * Draws a tappable round picker for the profile image, showing either a camera icon or the chosen
 * local file. It keeps no state of its own. It only forwards taps to onImageClick, so the caller
 * owns the selected path and must pass a new one after the user picks an image.
 */
package com.velnevo.video_analysis_tool.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.velnevo.video_analysis_tool.ui.AppTheme
import java.io.File

/**
 * Round picture the user taps to choose a profile image. Shows the image at [selectedImagePath]
 * (a local file) or, with none chosen, a camera icon.
 */
@Composable
fun ProfilePicture(
    onImageClick: () -> Unit,
    selectedImagePath: String?,
    modifier: Modifier = Modifier,
    size: Dp = 120.dp
) {
    // Clipping comes before the background, border and click handling, so the tint and touch
    // ripple stay inside the circle.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f))
            .border(1.dp, AppTheme.colors.borderDark, CircleShape)
            .clickable(onClick = onImageClick),
        contentAlignment = Alignment.Center
    ) {
        // Both null and an empty path count as no selection and show the icon, here at a third of
        // the picture size: 40 dp for the default 120 dp.
        if (selectedImagePath.isNullOrEmpty()) {
            Icon(
                imageVector = Icons.Filled.AddAPhoto,
                contentDescription = "Add profile picture",
                tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                modifier = Modifier.size(size / 3)
            )
        } else {
            // Crops the file's image to fill the whole circle; the path is read as a file on the
            // device.
            AsyncImage(
                model = File(selectedImagePath),
                contentDescription = "Profile picture",
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(size)
            )
        }
    }
}
