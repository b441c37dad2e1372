/*
 * Draws a tag picker button whose look depends on how many tags are selected: a round icon-only
 * button for none, or a rounded pill with a tag icon and a label otherwise. The label is the tag's
 * name for one tag and a count such as "3 tags" for more. getTagDisplayText builds the same string
 * without Compose, so wording changes must be made in both places. Neither function keeps state,
 * and taps are simply passed to onClick.
 */
package com.velnevo.video_analysis_tool.ui.tags

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Label
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.database.Tag
import com.velnevo.video_analysis_tool.ui.AppTheme

// Tag select button component
@Composable
fun TagSelectButton(
    selectedTags: List<Tag>,
    onClick: () -> Unit,
    backgroundColor: Color = AppTheme.colors.semiTransparentBackground
) {
    // With no tags, a plain circular icon button is shown, so there is no label text at all.
    if (selectedTags.isEmpty()) {
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .background(backgroundColor, CircleShape)
                .size(40.dp)
        ) {
            Icon(
                imageVector = Icons.Outlined.Label,
                contentDescription = "Add tag",
                tint = Color.White
            )
        }
    } else {
        // The 40.dp height matches the empty-state button's size, so the control keeps the same
        // height when tags are added or removed. Because clickable comes before padding in the
        // chain, taps on the horizontal padding still count.
        Box(
            modifier = Modifier
                .background(backgroundColor, RoundedCornerShape(12.dp))
                .height(40.dp)
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(
                modifier = Modifier
                    .fillMaxHeight(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_tag),
                    contentDescription = "Tag",
                    modifier = Modifier.size(22.dp),
                    tint = Color.White
                )

                // Display tag name or count
                Text(
                    text = if (selectedTags.size == 1) {
                        // Index 0 is safe here because this branch only runs when the list has
                        // exactly one element.
                        selectedTags[0].name
                    } else {
                        "${selectedTags.size} tags"
                    },
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

// Plain-text version of the label shown by TagSelectButton()
fun getTagDisplayText(tags: List<Tag>): String {
    // An empty list gives an empty string, matching the composable's icon-only state, which shows
    // no text.
    return if (tags.isEmpty()) {
        ""
    } else if (tags.size == 1) {
        tags[0].name
    } else {
        "${tags.size} tags"
    }
}
