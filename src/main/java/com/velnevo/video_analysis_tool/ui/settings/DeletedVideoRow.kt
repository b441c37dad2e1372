/*
 * Draws one row of the deleted videos list and the banner above the list. The row shows the item's
 * thumbnail when it has a path, its title or a fallback, a line with when it was deleted and how
 * many days are left, and a Recover button that only calls back. The caller decides what
 * recovering does.
 */
package com.velnevo.video_analysis_tool.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.velnevo.video_analysis_tool.ui.AppTheme

/** One deleted video: thumbnail, title, when it was deleted and how many days are left, and Recover. */
@Composable
fun DeletedVideoRow(item: DeletedVideoItem, onRecoverClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(AppTheme.colors.semiTransparentBackground)) {
            // With an empty path nothing loads, and the rounded box keeps its tinted background as
            // a placeholder.
            if (item.localThumbnailPath.isNotEmpty()) {
                AsyncImage(model = item.localThumbnailPath, contentDescription = null, modifier = Modifier.fillMaxSize())
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // An empty title shows as "Untitled".
            Text(item.title.ifEmpty { "Untitled" }, style = MaterialTheme.typography.bodyLarge)
            // Singular only for exactly one: 1 gives "1 day left", while 0 and 2 give "days".
            Text(
                "Deleted ${item.relativeDeletedTime} · ${item.daysLeft} ${if (item.daysLeft == 1) "day" else "days"} left",
                style = MaterialTheme.typography.bodySmall,
                color = AppTheme.colors.pending,
            )
        }
        // recoverButtonLambda supplies only the button's content; the click goes to the caller's
        // onRecoverClick.
        TextButton(onClick = onRecoverClick, content = recoverButtonLambda)
    }
}

/** The banner at the top of the deleted videos list. */
@Composable
fun InfoBanner() {
    Row(
        Modifier.fillMaxWidth().background(AppTheme.colors.bannerBackground, RoundedCornerShape(8.dp)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Info, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text("Videos you delete from the cloud can be recovered here.", style = MaterialTheme.typography.bodySmall)
    }
}
