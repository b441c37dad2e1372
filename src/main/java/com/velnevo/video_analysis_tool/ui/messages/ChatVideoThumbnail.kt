/*
 * Shows a chat video's thumbnail cropped to fill a box, using a cached file path at once when one
 * exists and otherwise loading one in a coroutine. Setting the path state recomposes the box with
 * the image.
 */
package com.velnevo.video_analysis_tool.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.velnevo.video_analysis_tool.ui.AppTheme
import java.io.File

@Composable
fun ChatVideoThumbnail(
    videoUuid: String?,
    fallbackUrl: String? = null,
    contentDescription: String? = null,
    modifier: Modifier = Modifier
) {
    val ctx = LocalContext.current
    // Keying remember on videoUuid drops the old path when the video changes; a null uuid means no
    // image is drawn.
    var imagePath by remember(videoUuid) { mutableStateOf(videoUuid?.let { ChatVideoThumbnailLoader.cachedPath(it) }) }

    // Load the thumbnail only when nothing is cached yet
    LaunchedEffect(videoUuid) {
        // The effect restarts for each new videoUuid.
        if (videoUuid != null && imagePath == null) {
            imagePath = ChatVideoThumbnailLoader.load(videoUuid, fallbackUrl, ctx)
        }
    }

    // The background colour acts as the placeholder while imagePath is null.
    Box(modifier = modifier.background(AppTheme.colors.dropdownBackground)) {
        imagePath?.let {
            // The crossfade softens the switch from placeholder to loaded file.
            AsyncImage(
                model = ImageRequest.Builder(ctx).data(File(it)).crossfade(true).build(),
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}
