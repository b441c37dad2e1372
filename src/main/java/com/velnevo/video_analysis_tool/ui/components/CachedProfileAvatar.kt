/*
 * Shows a round avatar that first displays the user's initials and switches to a local image once
 * ProfilePictureRepository returns a file path for imagePath. The path lives in composable state
 * keyed to imagePath and is filled by a LaunchedEffect. The Box reads it on each recomposition to
 * choose between the image and the initials.
 */
package com.velnevo.video_analysis_tool.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.velnevo.video_analysis_tool.supabase.ProfilePictureRepository
import com.velnevo.video_analysis_tool.ui.AppTheme
import java.io.File

/**
 * Round avatar for a profile picture held in storage under [imagePath]: the picture once it is
 * on the device (ProfilePictureRepository downloads it once), else the user's initials.
 */
@Composable
fun CachedProfileAvatar(
    imagePath: String,
    username: String,
    size: Dp,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Keyed on imagePath, so a new path resets the state to null and the initials show again until
    // the new lookup returns.
    var localPath by remember(imagePath) { mutableStateOf<String?>(null) }
    // Restarts when imagePath changes and cancels any lookup still running for the old path. A
    // null result leaves the initials in place.
    LaunchedEffect(imagePath) {
        localPath = ProfilePictureRepository.getProfilePicturePath(imagePath, context)
    }
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(AppTheme.colors.primaryButton),
        contentAlignment = Alignment.Center
    ) {
        // Copied to a local value so Kotlin can smart-cast it to non-null; a delegated property
        // cannot be smart-cast.
        val path = localPath
        if (path != null) {
            AsyncImage(
                model = File(path),
                contentDescription = username,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(size)
            )
        } else {
            // Text is sized at 40% of the avatar, so a 40 dp avatar gets 16 sp initials.
            // avatarInitials returns "?" for a blank name.
            Text(
                text = avatarInitials(username),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                fontSize = (size.value * 0.4f).sp,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
