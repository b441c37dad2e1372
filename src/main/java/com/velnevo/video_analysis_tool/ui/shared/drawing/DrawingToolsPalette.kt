/*
 * Draws the shape-drawing toolbar: a column of tool buttons, undo and clear buttons, and a pop-out
 * row of colour swatches placed beside the selected tool. DrawingToolsPalette measures its height
 * and picks one of two layouts. A tall enough space gets a single card holding every tool plus
 * undo and clear, built by DrawingToolsContent. A shorter space gets LandscapeToolsColumn, a
 * scrollable tool column with the actions row and colour row in a lane to its left. Both layouts
 * build each button with DrawingToolButton and colour its icon with getToolColor. The caller owns
 * all state and receives taps through the callbacks.
 */
package com.velnevo.video_analysis_tool.ui.shared.drawing

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.graphics.toColorInt
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.ui.AppTheme
import com.velnevo.video_analysis_tool.ui.shared.OverlayChrome
import com.velnevo.video_analysis_tool.utils.DrawingTool
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

private val TOOL_SIZE = 36.dp
private val TOOL_GAP = 4.dp
/**
 * Height of the vertical card: 4dp padding top and bottom, one 36dp slot per tool plus two for
 * undo and clear, and a gap between each pair of slots. If ALL held eight tools, that is 8 + 36×10
 * + 4×9 = 404dp. It must match the padding and spacing used by the vertical Card in
 * DrawingToolsPalette, or the layout switch would fire at the wrong height.
 */
private val FULL_COLUMN_HEIGHT = 4.dp * 2 + TOOL_SIZE * (RecentDrawingTools.ALL.size + 2) +
    TOOL_GAP * (RecentDrawingTools.ALL.size + 1)
private val TOOL_LIST_PADDING = 6.dp
/**
 * Width kept clear at the right edge for the 44dp tool card. The colour row and the actions row
 * are padded by this amount so that they sit to its left with an 8dp gap.
 */
private val SIDE_LANE = 52.dp
private val COLOR_ROW_HEIGHT = 44.dp
/**
 * 52 + 175 = 227dp, the fixed width of the horizontal colour row.
 */
private val COLOR_ROW_WIDTH = SIDE_LANE + 175.dp
private val ACTIONS_ROW_HEIGHT = 44.dp

/**
 * Picks a tool's icon colour from the caller's map, falling back to a built-in default for that
 * tool. The when has no else branch, so a new DrawingTool value will not compile until it is given
 * a default here.
 */
private fun getToolColor(tool: DrawingTool, toolColors: Map<DrawingTool, Int>): Color {
    return Color(
        toolColors[tool]
            ?: when (tool) {
                DrawingTool.STRAIGHT_LINE -> "#208BE2".toColorInt()
                DrawingTool.FREE_LINE -> "#FEEA3A".toColorInt()
                DrawingTool.SQUARE -> "#2196F3".toColorInt()
                DrawingTool.CIRCLE -> "#4CAF50".toColorInt()
                DrawingTool.ANGLE -> "#F44336".toColorInt()
                DrawingTool.TIMER -> Color.White.toArgb()
                DrawingTool.STRAIGHT_ARROW -> "#2196F3".toColorInt()
                DrawingTool.FREE_DRAW_ARROW -> "#FFEB3B".toColorInt()
            },
    )
}

@Composable
fun ColorPalette(
    modifier: Modifier = Modifier,
    selectedColor: Int,
    onColorSelected: (Int) -> Unit,
    isVertical: Boolean = false,
) {
    // The five swatches, kept as ARGB ints so they compare directly with selectedColor. A
    // selectedColor that is not one of these exact ints marks no swatch as selected.
    val colors = listOf(
        "#F44336".toColorInt(),
        "#FEEA3A".toColorInt(),
        "#4CAF50".toColorInt(),
        "#2196F3".toColorInt(),
        Color.White.toArgb(),
    )
    val buttonSize = if (isVertical) 28.dp else 36.dp
    val gap = if (isVertical) 4.dp else 8.dp
    val padding = if (isVertical) 4.dp else 8.dp
    // Only the vertical form sizes itself from the swatch count: 28×5 + 4×4 + 4×2 = 164dp tall.
    // The horizontal form uses the fixed COLOR_ROW_WIDTH × COLOR_ROW_HEIGHT instead.
    val verticalLength = buttonSize * colors.size + gap * (colors.size - 1) + padding * 2

    val paletteModifier = modifier.then(
        if (isVertical) {
            Modifier
                .width(44.dp)
                .height(verticalLength)
        } else {
            // Its height of 44dp is one 36dp swatch plus the Row's 4dp vertical padding on each
            // side. LandscapeToolsColumn relies on that height to centre the row on a 36dp tool.
            Modifier
                .width(COLOR_ROW_WIDTH)
                .height(COLOR_ROW_HEIGHT)
        },
    )
    Card(
        modifier = paletteModifier,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = AppTheme.colors.borderDark),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
    ) {
        if (isVertical) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = Modifier.padding(padding),
                    verticalArrangement = Arrangement.spacedBy(gap),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    colors.forEach { colorValue ->
                        ColorButton(
                            color = Color(colorValue),
                            isSelected = colorValue == selectedColor,
                            onClick = { onColorSelected(colorValue) },
                            size = buttonSize,
                        )
                    }
                }
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = padding, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                colors.forEach { colorValue ->
                    ColorButton(
                        color = Color(colorValue),
                        isSelected = colorValue == selectedColor,
                        onClick = { onColorSelected(colorValue) },
                        size = buttonSize,
                    )
                }
            }
        }
    }
}

@Composable
private fun ColorButton(
    color: Color,
    isSelected: Boolean,
    onClick: () -> Unit,
    size: Dp = 36.dp,
) {
    // Only white gets a visible 1dp outline. Every other swatch gets a transparent zero-width
    // border.
    val isWhite = color == Color.White
    val borderColor = if (isWhite) OverlayChrome.icon else Color.Transparent
    val borderWidth = if (isWhite) 1.dp else 0.dp

    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(12.dp))
            .background(color)
            .border(borderWidth, borderColor, RoundedCornerShape(12.dp))
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        // Marks the selected swatch with a fixed 3dp-radius dot in the middle. The dot is black on
        // white and white on any other colour. The Canvas is 55% of the swatch, but only its
        // centre is used.
        if (isSelected) {
            Canvas(modifier = Modifier.size(size * 0.55f)) {
                drawCircle(
                    color = if (isWhite) Color.Black else Color.White,
                    radius = 3.dp.toPx(),
                    center = center,
                )
            }
        }
    }
}

@Composable
private fun ArrowPointer(modifier: Modifier = Modifier) {
    // Filled white triangle in an 8dp box, with its base on the left edge and its tip at the
    // middle of the right edge.
    Canvas(modifier = modifier.size(8.dp)) {
        val path = Path().apply {
            moveTo(0f, 0f)
            lineTo(size.width, size.height / 2f)
            lineTo(0f, size.height)
            close()
        }
        drawPath(path = path, color = Color.White)
    }
}

/**
 * Shared shape-drawing toolbar.
 * Shows the landscape tools column when the available height can't fit the full vertical card.
 * Otherwise keeps the vertical tools card.
 */
@Composable
fun DrawingToolsPalette(
    modifier: Modifier = Modifier,
    selectedTool: DrawingTool,
    toolColors: Map<DrawingTool, Int>,
    showColorPalette: Boolean,
    selectedColor: Int,
    onToolSelected: (DrawingTool) -> Unit,
    onColorSelected: (Int) -> Unit,
    onUndoClick: () -> Unit,
    onClearClick: () -> Unit,
    recentTools: List<DrawingTool> = RecentDrawingTools.ALL,
) {
    val barScrim = OverlayChrome.barScrim

    BoxWithConstraints(modifier = modifier) {
        // Switches to the landscape layout whenever the vertical card with all tools, undo and
        // clear would not fit in the height the parent allows.
        val horizontalLayout = maxHeight < FULL_COLUMN_HEIGHT

        if (horizontalLayout) {
            LandscapeToolsColumn(
                modifier = Modifier,
                selectedTool = selectedTool,
                toolColors = toolColors,
                showColorPalette = showColorPalette,
                selectedColor = selectedColor,
                onToolSelected = onToolSelected,
                onColorSelected = onColorSelected,
                onUndoClick = onUndoClick,
                onClearClick = onClearClick,
                recentTools = recentTools,
                containerColor = barScrim,
            )
        } else {
            // This layout always shows RecentDrawingTools.ALL in its fixed order. recentTools is
            // only used by the landscape layout.
            Card(
                modifier = Modifier
                    .width(44.dp)
                    .align(Alignment.TopEnd),
                shape = RoundedCornerShape(22.dp),
                colors = CardDefaults.cardColors(containerColor = barScrim),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    DrawingToolsContent(
                        selectedTool = selectedTool,
                        toolColors = toolColors,
                        showColorPalette = showColorPalette,
                        onToolSelected = onToolSelected,
                        onUndoClick = onUndoClick,
                        onClearClick = onClearClick,
                    )
                }
            }

            // The index is taken in ALL because that is the order the card lays out. A tool that
            // is not in ALL gets -1 and no colour row.
            val selectedVisibleIndex = RecentDrawingTools.ALL.indexOf(selectedTool)
            if (showColorPalette && selectedVisibleIndex != -1) {
                // Each tool slot spans 36dp plus a 4dp gap. Tool i's button runs from 4 + 40i to
                // 40 + 40i because of the Column's 4dp top padding. The 44dp colour row placed at
                // 40i therefore sits centred on it; for i = 2 it starts at 80dp.
                val contentOffsetY = (36.dp + 4.dp) * selectedVisibleIndex

                ColorPalette(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = -56.dp, y = contentOffsetY),
                    selectedColor = selectedColor,
                    onColorSelected = onColorSelected,
                    isVertical = false,
                )

                // Left-pointing 8dp triangle between the colour row and the card. Its x of -48dp
                // places it from 48 to 56dp in from the right edge, so its tip touches the colour
                // row and its base sits 4dp clear of the card. Its y of +18dp centres it on the
                // 44dp row (18 + 4 = 22).
                Canvas(
                    modifier = Modifier
                        .size(8.dp)
                        .align(Alignment.TopEnd)
                        .offset(x = (-48).dp, y = contentOffsetY + 18.dp),
                ) {
                    val path = Path().apply {
                        moveTo(size.width, 0f)
                        lineTo(0f, size.height / 2f)
                        lineTo(size.width, size.height)
                        close()
                    }
                    drawPath(path = path, color = Color.White)
                }
            }
        }
    }
}

@Composable
private fun LandscapeToolsColumn(
    modifier: Modifier,
    selectedTool: DrawingTool,
    toolColors: Map<DrawingTool, Int>,
    showColorPalette: Boolean,
    selectedColor: Int,
    onToolSelected: (DrawingTool) -> Unit,
    onColorSelected: (Int) -> Unit,
    onUndoClick: () -> Unit,
    onClearClick: () -> Unit,
    recentTools: List<DrawingTool>,
    containerColor: Color,
) {
    // The tool list comes from RecentDrawingTools.normalize applied to the caller's list. The slot
    // positions used for the colour row below are indices in this list.
    val tools = RecentDrawingTools.normalize(recentTools)
    val listScrollState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()

    BoxWithConstraints(
        modifier = modifier
            .fillMaxHeight()
            .width(SIDE_LANE + COLOR_ROW_WIDTH),
    ) {
        // Full height of the tool list: 6dp padding at each end, 36dp per tool and 4dp between
        // tools. The gap count is clamped so an empty list gives 12dp rather than a negative gap.
        // Five tools give 12 + 180 + 16 = 208dp.
        val desiredColumnHeight = TOOL_LIST_PADDING * 2 +
            TOOL_SIZE * tools.size +
            TOOL_GAP * (tools.size - 1).coerceAtLeast(0)
        // When the list is taller than the space, the card is capped at maxHeight and the Column
        // inside scrolls instead.
        val columnHeight = desiredColumnHeight.coerceAtMost(maxHeight)

        Card(
            modifier = Modifier
                .width(44.dp)
                .height(columnHeight)
                .align(Alignment.TopEnd),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = containerColor),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = TOOL_LIST_PADDING),
                contentAlignment = Alignment.TopStart,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(listScrollState),
                    verticalArrangement = Arrangement.spacedBy(TOOL_GAP),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    tools.forEach { tool ->
                        DrawingToolButton(
                            icon = toolIconFor(tool),
                            isSelected = selectedTool == tool,
                            onClick = {
                                onToolSelected(tool)
                                coroutineScope.launch {
                                    listScrollState.animateScrollTo(
                                        (listScrollState.maxValue.toFloat() * 0.66f).roundToInt(),
                                    )
                                }
                            },
                            contentDescription = toolNameFor(tool),
                            iconColor = getToolColor(tool, toolColors),
                        )
                    }
                }

                // A fade with a down arrow over the bottom 24dp of the list, shown only while more
                // tools lie below the visible part.
                if (listScrollState.canScrollForward) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .height(24.dp)
                            .background(
                                Brush.verticalGradient(
                                    colors = listOf(
                                        Color.Transparent,
                                        OverlayChrome.panelFadeMid,
                                        OverlayChrome.panelFadeEnd,
                                    ),
                                ),
                            ),
                        contentAlignment = Alignment.BottomCenter,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.baseline_keyboard_arrow_down_24),
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = OverlayChrome.icon,
                        )
                    }
                }
            }
        }

        if (showColorPalette) {
            val selectedIndex = tools.indexOf(selectedTool)
            if (selectedIndex >= 0) {
                val density = LocalDensity.current
                // Reading the scroll value here recomposes this block as the list scrolls, so the
                // colour row follows its tool. The value is in pixels and is turned into dp before
                // it is mixed with the layout constants.
                val scrollOffset = with(density) { listScrollState.value.toDp() }
                // Top edge of the selected tool inside the card, measured from the card's top: 6dp
                // padding, then 40dp per earlier slot, minus the scroll.
                val toolStartY = TOOL_LIST_PADDING + (TOOL_SIZE + TOOL_GAP) * selectedIndex - scrollOffset
                // Center the color row on the selected tool, kept above the actions row.
                val maxTop = (columnHeight - COLOR_ROW_HEIGHT - ACTIONS_ROW_HEIGHT).coerceAtLeast(0.dp)
                // Moves up by (44 - 36) / 2 = 4dp so the row's centre lines up with the tool's
                // centre, then clamps it between 0 and maxTop. Example: tool 3 with no scroll and
                // a 208dp column gives 126 - 4 = 122dp. maxTop is 208 - 88 = 120dp, so the row is
                // placed at 120dp.
                val paletteTop = (toolStartY - (COLOR_ROW_HEIGHT - TOOL_SIZE) / 2).coerceIn(0.dp, maxTop)

                ColorPalette(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(end = SIDE_LANE)
                        .offset(y = paletteTop),
                    selectedColor = selectedColor,
                    onColorSelected = onColorSelected,
                    isVertical = false,
                )
            }
        }

        // Undo and clear sit left of the column, with the row's bottom edge on the column's bottom
        // edge (columnHeight - 36dp). The 44dp actions height reserved in maxTop keeps the colour
        // row's 44dp clear of this 36dp row, with 8dp to spare.
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(y = columnHeight - TOOL_SIZE)
                .padding(end = SIDE_LANE),
            horizontalArrangement = Arrangement.spacedBy(TOOL_GAP),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DrawingToolButton(
                icon = R.drawable.baseline_undo_24,
                isSelected = false,
                onClick = onUndoClick,
                contentDescription = "Undo",
                shape = CircleShape,
                backgroundColor = MaterialTheme.colorScheme.secondary,
                iconColor = Color.White,
            )
            DrawingToolButton(
                icon = R.drawable.ic_delete,
                isSelected = false,
                onClick = onClearClick,
                contentDescription = "Clear All",
                shape = CircleShape,
                backgroundColor = MaterialTheme.colorScheme.secondary,
                iconColor = Color.White,
            )
        }
    }
}

/**
 * Maps each tool to its icon resource. DrawingToolButton sizes icons by these same resource ids,
 * so a new icon here also needs a size entry there or it falls back to 30dp. The when is
 * exhaustive, so every DrawingTool needs an entry.
 */
private fun toolIconFor(tool: DrawingTool): Int = when (tool) {
    DrawingTool.STRAIGHT_LINE -> R.drawable.straight_line
    DrawingTool.FREE_LINE -> R.drawable.squiggly_line
    DrawingTool.SQUARE -> R.drawable.outline_square_24
    DrawingTool.CIRCLE -> R.drawable.outline_circle_24
    DrawingTool.ANGLE -> R.drawable.angle
    DrawingTool.TIMER -> R.drawable.outline_timer_24
    DrawingTool.STRAIGHT_ARROW -> R.drawable.line_arrow
    DrawingTool.FREE_DRAW_ARROW -> R.drawable.free_arrow
}

/**
 * Label for each tool, used as the button's contentDescription for accessibility services.
 */
private fun toolNameFor(tool: DrawingTool): String = when (tool) {
    DrawingTool.STRAIGHT_LINE -> "Straight Line"
    DrawingTool.FREE_LINE -> "Free Line"
    DrawingTool.SQUARE -> "Square"
    DrawingTool.CIRCLE -> "Circle"
    DrawingTool.ANGLE -> "Angle"
    DrawingTool.TIMER -> "Timer"
    DrawingTool.STRAIGHT_ARROW -> "Straight Arrow"
    DrawingTool.FREE_DRAW_ARROW -> "Free Arrow"
}

@Composable
private fun DrawingToolsContent(
    selectedTool: DrawingTool,
    toolColors: Map<DrawingTool, Int>,
    showColorPalette: Boolean,
    onToolSelected: (DrawingTool) -> Unit,
    onUndoClick: () -> Unit,
    onClearClick: () -> Unit,
) {
    // Emits the buttons straight into the caller's Column, whose padding and spacing
    // FULL_COLUMN_HEIGHT assumes: all of ALL, then undo, then clear.
    RecentDrawingTools.ALL.forEach { tool ->
        DrawingToolButton(
            icon = toolIconFor(tool),
            isSelected = selectedTool == tool,
            onClick = { onToolSelected(tool) },
            contentDescription = toolNameFor(tool),
            iconColor = getToolColor(tool, toolColors),
        )
    }

    DrawingToolButton(
        icon = R.drawable.baseline_undo_24,
        isSelected = false,
        onClick = onUndoClick,
        contentDescription = "Undo",
        shape = CircleShape,
        backgroundColor = MaterialTheme.colorScheme.secondary,
        iconColor = Color.White,
    )

    DrawingToolButton(
        icon = R.drawable.ic_delete,
        isSelected = false,
        onClick = onClearClick,
        contentDescription = "Clear All",
        shape = CircleShape,
        backgroundColor = MaterialTheme.colorScheme.secondary,
        iconColor = Color.White,
    )
}

@Composable
private fun DrawingToolButton(
    icon: Int,
    isSelected: Boolean,
    onClick: () -> Unit,
    contentDescription: String,
    shape: Shape = RoundedCornerShape(8.dp),
    backgroundColor: Color? = null,
    iconColor: Color = Color.White,
) {
    // Buttons with an explicit backgroundColor, such as undo and clear, keep that colour and only
    // drop to 80% alpha when selected. Tool buttons switch between the two OverlayChrome toggle
    // scrims.
    val containerColor = when {
        backgroundColor != null -> if (isSelected) backgroundColor.copy(alpha = 0.8f) else backgroundColor
        isSelected -> OverlayChrome.toggleScrimSelected
        else -> OverlayChrome.toggleScrim
    }

    // Icon size is chosen per drawable so the different artworks look about equal inside the 36dp
    // button. Ids not listed here get 30dp; line_arrow fills the full 36dp.
    val iconSizeModifier = when (icon) {
        R.drawable.straight_line -> Modifier.size(34.dp)
        R.drawable.squiggly_line -> Modifier.size(28.dp)
        R.drawable.outline_square_24,
        R.drawable.outline_circle_24,
        R.drawable.outline_timer_24,
        -> Modifier.size(24.dp)
        R.drawable.angle -> Modifier.size(28.dp)
        R.drawable.line_arrow -> Modifier.size(36.dp)
        R.drawable.free_arrow -> Modifier.size(34.dp)
        R.drawable.baseline_undo_24 -> Modifier.size(28.dp)
        R.drawable.ic_cross -> Modifier.size(18.dp)
        R.drawable.ic_delete -> Modifier.size(24.dp)
        R.drawable.baseline_close_24 -> Modifier.size(24.dp)
        else -> Modifier.size(30.dp)
    }

    Card(
        modifier = Modifier
            .size(TOOL_SIZE)
            .then(
                if (isSelected && backgroundColor == null) {
                    Modifier.border(2.dp, iconColor, shape)
                } else {
                    Modifier
                },
            )
            .clickable(onClick = onClick),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = containerColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Box(
            modifier = Modifier.size(TOOL_SIZE),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(icon),
                contentDescription = contentDescription,
                modifier = iconSizeModifier,
                tint = iconColor,
            )
        }
    }
}
