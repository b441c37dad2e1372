/*
 * Draws one tappable picker row for a Video: a fixed square thumbnail, then the title and
 * formatted creation date. The class holds the whole list, the selection callback, a Context for
 * image requests and a shared date format. A lazy list calls invoke with an index, and that index
 * picks the Video shown. Tapping anywhere on the row passes that Video to onVideoSelected. The
 * thumbnail source is chosen again on each call.
 */
package com.velnevo.video_analysis_tool.ui.messages

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.ui.AppTheme
import java.io.File
import java.text.SimpleDateFormat

// One row of the video picker sheet: thumbnail, title and creation date.
internal class ChatVideoPickerSheetItem(
    private val items: List<Video>,
    private val onVideoSelected: (Video) -> Unit,
    private val context: Context,
    private val dateFormat: SimpleDateFormat
) {
    /**
     * Must run inside composition, and index must be within items, or the lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val video = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().clickable(
                onClick = { onVideoSelected(video) }
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Prefer an existing local thumbnail file, then the remote URL.
            val thumbnailModel: Any? = when {
                // A local file wins only if its path is non-empty and the file exists right now.
                // For example, if the path is set but the file was deleted, the URL is used. If
                // both are empty, the model is null.
                video.thumbnailPath.isNotEmpty() && File(video.thumbnailPath).exists() ->
                    File(video.thumbnailPath)
                video.thumbnailUrl.isNotEmpty() -> video.thumbnailUrl
                else -> null
            }

            // The box is sized, clipped and filled even with no image, so every row keeps an 82dp
            // thumbnail slot with a rounded placeholder.
            Box(
                modifier = Modifier
                    .size(82.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(AppTheme.colors.dropdownBackground),
                contentAlignment = Alignment.TopStart
            ) {
                // A null model skips the image request, leaving only the background.
                if (thumbnailModel != null) {
                    // Crop fills the square while keeping the aspect ratio and trims the overflow.
                    // Crossfade fades the image in once it loads.
                    AsyncImage(
                        model = ImageRequest.Builder(context).data(thumbnailModel).crossfade(true).build(),
                        contentDescription = video.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            }

            Spacer(
                modifier = Modifier.width(16.dp)
            )

            // weight(1f) gives the text column all the width left after the 82dp box and the 16dp
            // spacer.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // An empty title falls back to "Video", and a long title is cut to one line.
                Text(
                    text = video.title.ifEmpty { "Video" },
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1
                )

                // Secondary line drawn at 70% of the onSurface alpha, 4dp below the title.
                Text(
                    text = dateFormat.format(video.created),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                    fontSize = 13.sp
                )
            }
        }
    }
}
