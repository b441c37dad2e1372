/*
 * Holds stateless building blocks for the paywall: a monthly/yearly switch, a tier card, a feature
 * row and the full-width action button. None of them keep any state of their own. The caller
 * passes in the billing period, the selected tier, prices and the loading flag, and receives taps
 * through the callbacks, so the caller owns all paywall state and decides what a tap changes.
 */
package com.velnevo.video_analysis_tool.ui.paywall

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Monthly | Yearly switch; [onToggle] gets true for monthly. */
@Composable
fun BillingToggle(isMonthly: Boolean, onToggle: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    // Clipping before the background gives the track its pill shape, and the 4dp inner padding
    // leaves a margin around the highlighted half.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))
            .padding(4.dp)
    ) {
        // The order is fixed: Monthly on the left, Yearly on the right. Tapping the half that is
        // already selected still calls onToggle with the same value.
        listOf(true to "Monthly", false to "Yearly").forEach { (monthly, label) ->
            val selected = monthly == isMonthly
            // Each half takes weight(1f), so both options are equally wide whatever their label
            // lengths.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(20.dp))
                    .background(if (selected) MaterialTheme.colorScheme.primary else Color.Transparent)
                    .clickable { onToggle(monthly) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = label,
                    color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * One tier's card. [price] is null until billing has a price for it; [isPopular] adds a badge and
 * [isPremium] marks the top tier.
 */
@Composable
fun PlanCard(
    tier: PlanTier,
    storageLabel: String,
    clipEstimate: String,
    price: String?,
    pricePeriod: String,
    features: List<String>,
    isSelected: Boolean,
    isPopular: Boolean = false,
    isPremium: Boolean = false,
    onSelect: () -> Unit
) {
    // Premium tiers use the tertiary color and all others the primary; the accent colors the tier
    // name, the selected border and the badge.
    val accent = if (isPremium) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.primary
    // Clipping before the border and click handling keeps the ripple inside the rounded corners.
    // The selected card gets a 2dp accent border, and unselected cards a faint 1dp one.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .border(
                width = if (isSelected) 2.dp else 1.dp,
                color = if (isSelected) accent else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f),
                shape = RoundedCornerShape(16.dp)
            )
            .clickable(onClick = onSelect)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The heading shows tier.name as it is.
            Text(tier.name, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = accent)
            // The badge sits 8dp after the tier name and appears only when isPopular is true.
            if (isPopular) {
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "Most popular",
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(accent)
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontSize = 11.sp
                )
            }
        }
        // Joins the two labels with a middle dot, for example "50 GB · about 100 clips".
        Text("$storageLabel · $clipEstimate", color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
        // Without a price, the period is built into a fallback; a pricePeriod of "month" gives
        // "Price per month unavailable".
        Text(
            text = price ?: "Price per $pricePeriod unavailable",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
        // One bulleted line per feature, in list order; an empty list adds no lines.
        features.forEach { Text("• $it", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f), fontSize = 13.sp) }
    }
}

/** A feature row: its icon and one line of text. */
@Composable
fun FeatureCard(icon: @Composable () -> Unit, text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon sits centered in a fixed 24dp box, so the text starts at the same place on
        // every row whatever the icon's own size.
        Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) { icon() }
        Spacer(Modifier.width(16.dp))
        Text(text, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
    }
}

/**
 * The paywall's full-width action. [isEnabled] marks the main action (filled); otherwise it is an
 * outlined secondary action. Both stay clickable, except while [isLoading].
 */
@Composable
fun PaywallButton(title: String, onClick: () -> Unit, isLoading: Boolean = false, isEnabled: Boolean) {
    // Both styles share this modifier, so primary and secondary actions keep the same width and
    // height.
    val modifier = Modifier
        .fillMaxWidth()
        .height(52.dp)
    // While loading, a small spinner takes the place of the title.
    val content: @Composable () -> Unit = {
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
        }
    }
    // isEnabled only chooses filled or outlined styling; in both styles the button is disabled
    // only while isLoading is true.
    if (isEnabled) {
        Button(onClick = onClick, enabled = !isLoading, modifier = modifier) { content() }
    } else {
        OutlinedButton(onClick = onClick, enabled = !isLoading, modifier = modifier) { content() }
    }
}
