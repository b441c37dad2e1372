/*
 * Draws one square grid tile for a video or a collection, with the title and an optional video
 * count stacked under it. The caller owns all state: selection, download flags and progress come
 * in as parameters, and every tap goes back out through a callback, so the tile holds nothing of
 * its own. The square box draws its children in order, so the thumbnail lies underneath. The
 * selection mark, download badge and athlete chip sit on top of it in three different corners.
 */
package com.velnevo.video_analysis_tool.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.ui.AppTheme
import java.io.File

/**
 * A video or collection tile: the thumbnail with [title] (and [count] videos for a collection)
 * below it. In selection mode a tap toggles [video]'s selection, otherwise it calls [onVideoClick].
 * A cloud video whose file is not on the device shows a download button, and its progress
 * (0-100) while [isDownloading].
 */
@Composable
fun VideoThumbnail(
    title: String,
    thumbnailPath: String?,
    onVideoClick: () -> Unit,
    modifier: Modifier = Modifier,
    video: Video? = null,
    count: Int? = null,
    size: Dp? = null,
    isSelected: Boolean = false,
    isSelectionMode: Boolean = false,
    onVideoSelectionToggle: (Int) -> Unit = {},
    isCloudVideo: Boolean = false,
    isDownloaded: Boolean = true,
    isDownloading: Boolean = false,
    downloadProgress: Float = 0f,
    onDownloadClick: () -> Unit = {},
    athlete: Athlete? = null
) {
    val shape = RoundedCornerShape(8.dp)
    // A given size fixes only the width; the square box below takes its height from that width,
    // and the 4 dp padding applies in both cases.
    Column(modifier = if (size != null) modifier.width(size).padding(4.dp) else modifier.padding(4.dp)) {
        // Clip comes before background, border and clickable, so the faint placeholder fill, the
        // selection border and the touch ripple all follow the rounded 8 dp corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(shape)
                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f))
                .then(if (isSelected) Modifier.border(2.dp, AppTheme.colors.primaryButton, shape) else Modifier)
                .clickable {
                    // The toggle needs a video id, so in selection mode a tile without a video,
                    // such as a collection, still falls through to onVideoClick.
                    if (isSelectionMode && video != null) onVideoSelectionToggle(video.id) else onVideoClick()
                }
        ) {
            // A null or empty path draws no image and leaves the 10 percent onSurface fill as the
            // placeholder; otherwise Coil loads the file and Crop fills the square.
            if (!thumbnailPath.isNullOrEmpty()) {
                AsyncImage(
                    model = File(thumbnailPath),
                    contentDescription = title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            }
            // The mark shows on every tile in selection mode: filled and in the button color when
            // selected, an empty white ring otherwise.
            if (isSelectionMode) {
                Icon(
                    imageVector = if (isSelected) Icons.Filled.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                    contentDescription = if (isSelected) "Selected" else "Not selected",
                    tint = if (isSelected) AppTheme.colors.primaryButton else Color.White,
                    modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).size(22.dp)
                )
            }
            // isDownloaded defaults to true, so the badge appears only when a caller marks the
            // tile as a cloud video and says its file is absent.
            if (isCloudVideo && !isDownloaded) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(6.dp)
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(AppTheme.colors.semiTransparentBackground),
                    contentAlignment = Alignment.Center
                ) {
                    // downloadProgress is a percentage, so it is divided by 100 and clamped: 45f
                    // gives 0.45, and an overshoot such as 120f stays at a full ring. The button
                    // is gone during the download, so the download cannot be started twice from
                    // this tile.
                    if (isDownloading) {
                        CircularProgressIndicator(
                            progress = { (downloadProgress / 100f).coerceIn(0f, 1f) },
                            modifier = Modifier.size(28.dp),
                            color = Color.White,
                            strokeWidth = 3.dp
                        )
                    } else {
                        IconButton(onClick = onDownloadClick) {
                            Icon(Icons.Outlined.CloudDownload, contentDescription = "Download", tint = Color.White)
                        }
                    }
                }
            }
            // The athlete chip takes the bottom-left corner, so it does not overlap the download
            // badge at bottom-right; long names end in an ellipsis.
            if (athlete != null) {
                Text(
                    text = athlete.name,
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(6.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(AppTheme.colors.semiTransparentBackground)
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
        }
        Text(
            text = title,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onBackground,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp)
        )
        // Only collections pass a count; 1 gives "1 video", and 0 or any other number uses the
        // plural, e.g. "0 videos".
        if (count != null) {
            Text(
                text = if (count == 1) "1 video" else "$count videos",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)
            )
        }
    }
}
