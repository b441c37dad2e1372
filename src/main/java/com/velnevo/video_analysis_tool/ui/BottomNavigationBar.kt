/*
 * Draws a bottom bar with four tab items, two on each side of a central circular record button,
 * and highlights the tab whose route matches the current back stack entry. The current route is
 * read as Compose state from the NavController, so the bar recomposes whenever navigation changes.
 * Before the row is laid out, one label font size is worked out from the four localized labels and
 * the width of each slot. Every NavItem gets that size, so all labels render alike. Tab clicks pop
 * back to Home and use single-top, while the record button only uses single-top.
 */
package com.velnevo.video_analysis_tool.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.velnevo.video_analysis_tool.R

@Composable
fun BottomNavigationBar(navController: NavController) {
    // Used as the tint for both the icon and the label of every unselected tab.
    val greyColor = MaterialTheme.colorScheme.onSurfaceVariant

    // This is null before any destination is on the back stack, and then no tab matches, so none
    // is highlighted.
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route

    // The video list belongs to the collections tab
    fun isCollectionsRoute(route: String?): Boolean =
        route == Screen.Collections.route || route == Screen.VideoList.route

    val context = LocalContext.current
    // The remember calculation is not composable, so stringResource cannot be called inside it and
    // the strings come from context.getString instead. With no keys, the list is built once per
    // entry into composition.
    val labels = remember {
        listOf(
            context.getString(R.string.home),
            context.getString(R.string.collections),
            context.getString(R.string.athletes),
            context.getString(R.string.settings)
        )
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars),
        color = MaterialTheme.colorScheme.background
    ) {
        BoxWithConstraints(modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)) {

            // Splits the width into five equal slots, four tabs plus the record button, and keeps
            // 8dp margin in each. Because the 8dp padding sits on this box, maxWidth already
            // excludes 16dp horizontally. For example, a 376dp wide bar gives maxWidth 360dp, so
            // each label gets 360 / 5 - 8 = 64dp.
            val availableWidthPerItem = maxWidth / 5 - 8.dp

            // This is recomputed only when the labels or the per-item width change, such as after
            // a rotation.
            val fontSize = rememberCalculatedFontSize(
                texts = labels,
                style = MaterialTheme.typography.labelSmall,
                availableWidthPerItem = availableWidthPerItem
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the Collections tab uses the wider check, so it also stays highlighted on
                // the VideoList route. The Home tab needs an exact route match.
                listOf(BottomNavItem.Home, BottomNavItem.Collections).forEach { item ->
                    val selected = if (item.route == Screen.Collections.route) {
                        isCollectionsRoute(currentRoute)
                    } else {
                        currentRoute == item.route
                    }
                    NavItem(
                        item = item,
                        selected = selected,
                        selectedColor = MaterialTheme.colorScheme.primary,
                        unselectedColor = greyColor,
                        onItemClick = {
                            navController.navigate(item.route) {
                                // Popping back to Home while keeping it means switching between
                                // tabs never piles up destinations, and Back from any tab lands on
                                // Home.
                                popUpTo(Screen.Home.route) {
                                    inclusive = false
                                }
                                // Stops a second copy of the tab being pushed when its route is
                                // already on top, for example on a repeated tap.
                                launchSingleTop = true
                            }
                        },
                        fontSize = fontSize,
                        modifier = Modifier.weight(1f)
                    )
                }

                // Record is pushed on top without popping, so Back returns to whichever tab opened
                // it. Single-top keeps repeated taps from stacking several record screens.
                RecordButton(
                    onClick = {
                        navController.navigate(Screen.Record.route) {
                            launchSingleTop = true
                        }
                    },
                    modifier = Modifier.weight(1f)
                )

                // Navigates the same way as the left pair, but selection here is a plain exact
                // route match.
                listOf(BottomNavItem.Athletes, BottomNavItem.Settings).forEach { item ->
                    NavItem(
                        item = item,
                        selected = currentRoute == item.route,
                        selectedColor = MaterialTheme.colorScheme.primary,
                        unselectedColor = greyColor,
                        onItemClick = {
                            navController.navigate(item.route) {
                                popUpTo(Screen.Home.route) {
                                    inclusive = false
                                }
                                launchSingleTop = true
                            }
                        },
                        fontSize = fontSize,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

@Composable
private fun NavItem(
    item: BottomNavItem,
    selected: Boolean,
    selectedColor: Color,
    unselectedColor: Color,
    onItemClick: () -> Unit,
    fontSize: TextUnit,
    modifier: Modifier = Modifier
) {
    // The clickable modifier comes before padding, so the touch area also covers the 4dp padding
    // around the content.
    Column(
        modifier = modifier
            .clickable(onClick = onItemClick)
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The indicator bar and the spacer are both 2dp tall. This keeps selected and unselected
        // items the same height, so icons do not jump when the selection changes.
        if (selected) {
            Box(
                modifier = Modifier
                    .width(60.dp)
                    .height(2.dp)
                    .background(selectedColor)
            )
        } else {
            Spacer(modifier = Modifier.height(2.dp))
        }
        Spacer(modifier = Modifier.height(4.dp))

        Box(
            modifier = Modifier.padding(vertical = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.padding(top = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    painter = painterResource(id = item.icon),
                    contentDescription = stringResource(item.label),
                    modifier = Modifier.size(24.dp),
                    tint = if (selected) selectedColor else unselectedColor
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The font size was already chosen to fit the slot. Ellipsis therefore only shows
                // when a label is still too wide even at the minimum size.
                Text(
                    text = stringResource(item.label),
                    color = if (selected) selectedColor else unselectedColor,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontSize = fontSize
                    ),
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }
        }
    }
}

@Composable
private fun RecordButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // The circle is clipped before background and clickable, so both the fill and the press
        // ripple stay inside the 36dp circle. The outer Box fills the weighted slot and centres
        // the circle in it.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(id = R.drawable.record),
                contentDescription = stringResource(R.string.record),
                modifier = Modifier.size(24.dp),
                tint = Color.White
            )
        }
    }
}

/**
 * Returns the largest size, stepping down from maxFontSize by 0.5sp, at which every text measures
 * no wider than availableWidthPerItem on one line. If even minFontSize is too wide, it returns
 * minFontSize. With the defaults it tries 12, 11.5 and so on down to 9, which is seven sizes. For
 * example, if the longest label fits at 10.5sp but not at 11sp, the result is 10.5sp. Only texts
 * and availableWidthPerItem are remember keys, so a change to style or to the bounds alone does
 * not trigger a new measurement.
 */
@Composable
private fun rememberCalculatedFontSize(
    texts: List<String>,
    style: TextStyle,
    maxFontSize: TextUnit = 12.sp,
    minFontSize: TextUnit = 9.sp,
    availableWidthPerItem: Dp
): TextUnit {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    return remember(texts, availableWidthPerItem) {
        var currentFontSize = maxFontSize
        // This fallback is kept when no size in the range fits every label.
        var result = minFontSize

        // TextMeasurer reports sizes in pixels, so the dp width is converted once, outside the
        // loop.
        val maxWidthPx = with(density) { availableWidthPerItem.toPx() }

        // Shrink in half-sp steps until every label fits on one line
        while (currentFontSize >= minFontSize) {
            val textStyle = style.copy(fontSize = currentFontSize)

            // all stops at the first label that is too wide. An empty list counts as fitting, so
            // it yields maxFontSize straight away.
            val allFit = texts.all { label ->
                val measuredWidth =
                    textMeasurer.measure(text = label, style = textStyle, maxLines = 1).size.width

                measuredWidth <= maxWidthPx
            }

            if (allFit) {
                result = currentFontSize
                break
            }

            // Steps of 0.5 are exact in binary floating point, so 9.0 is reached exactly and still
            // measured. Going from 9.0 to 8.5 ends the loop.
            currentFontSize = (currentFontSize.value - 0.5f).sp
        }

        result
    }
}
