/*
 * Draws circular overlay pill buttons, one for an athlete and one for a tag count, that both
 * delegate to a private pill showing an icon and an optional text label on a scrim. Each public
 * composable wraps the pill in a Row that takes the caller's modifier, picks the icon, and turns
 * its input into the label and the accessibility description. Without a label the pill is a circle
 * of the given size; with a label it widens, adding horizontal padding.
 */
package com.velnevo.video_analysis_tool.ui.shared

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnevo.video_analysis_tool.R

/**
 * Minimum width and height of a pill; the 24.dp icon alone leaves 10.dp free on each side.
 */
private val DefaultTaggingPillSize = 44.dp

/**
 * A null name shows only the icon, described as "Tag athlete"; a name N becomes the label and
 * "Athlete: N". A null onClick makes the pill non-clickable.
 */
@Composable
fun AthletePillButton(
    athleteName: String?,
    modifier: Modifier = Modifier,
    size: Dp = DefaultTaggingPillSize,
    onClick: (() -> Unit)? = null,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        TaggingPill(
            iconRes = R.drawable.baseline_directions_run_24,
            label = athleteName,
            size = size,
            contentDescription = athleteName?.let { "Athlete: $it" } ?: "Tag athlete",
            onClick = onClick,
        )
    }
}

/**
 * A count of 0 shows only the icon, described as "Add tags"; a count of 3 shows "3" and "3 tags".
 * The handler is required, so this pill is always clickable.
 */
@Composable
fun TagPillButton(
    tagCount: Int,
    modifier: Modifier = Modifier,
    size: Dp = DefaultTaggingPillSize,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        TaggingPill(
            iconRes = R.drawable.ic_tag,
            label = if (tagCount == 0) null else tagCount.toString(),
            size = size,
            contentDescription = if (tagCount == 0) "Add tags" else "$tagCount tags",
            onClick = onClick,
        )
    }
}

@Composable
private fun TaggingPill(
    @DrawableRes iconRes: Int,
    label: String?,
    size: Dp,
    contentDescription: String,
    onClick: (() -> Unit)?,
) {
    // With no handler, no clickable modifier is added, so the pill gets no click semantics or
    // touch feedback.
    val clickableModifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    // Background and clickable come before padding, so the scrim and touch area cover the padded
    // content as well.
    Row(
        modifier = Modifier
            .defaultMinSize(minWidth = size, minHeight = size)
            .background(OverlayChrome.toggleScrim, CircleShape)
            .then(clickableModifier)
            .padding(
                horizontal = if (label == null) 0.dp else 12.dp,
                vertical = 0.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = contentDescription,
            modifier = Modifier.size(24.dp),
            tint = OverlayChrome.icon,
        )
        // The label is capped at 120.dp on one line with an ellipsis, so a labelled pill is at
        // most 12+24+6+120+12 = 174.dp wide.
        if (label != null) {
            Text(
                text = label,
                modifier = Modifier.widthIn(max = 120.dp),
                color = OverlayChrome.icon,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
