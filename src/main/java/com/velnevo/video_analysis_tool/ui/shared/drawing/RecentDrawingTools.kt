package com.velnevo.video_analysis_tool.ui.shared.drawing

import android.content.SharedPreferences

import com.velnevo.video_analysis_tool.utils.DrawingTool

/**
 * Most-recently-used ordering for the drawing-tool rail.
 *
 * Choosing a tool promotes it to the front of the order. The head of the
 * order is what [LANDSCAPE_VISIBLE] shows by default in landscape. The order
 * of [ALL] is the fallback for tools that have never been used.
 *
 * Stored as a comma-separated list of [DrawingTool.name] under [KEY]. Any entry
 * that fails to parse is dropped, and any tool in [ALL] missing from prefs is
 * appended, so the stored order never loses or duplicates a tool.
 */
object RecentDrawingTools {

    private const val KEY = "recent_drawing_tools"
    private const val SEPARATOR = ","

    /** Default number of tools shown in landscape. */
    const val LANDSCAPE_VISIBLE = 4

    /** Full tool set shown in the rail. */
    val ALL: List<DrawingTool> = listOf(
        DrawingTool.STRAIGHT_LINE,
        DrawingTool.FREE_LINE,
        DrawingTool.SQUARE,
        DrawingTool.CIRCLE,
        DrawingTool.ANGLE,
        DrawingTool.TIMER,
        DrawingTool.STRAIGHT_ARROW,
        DrawingTool.FREE_DRAW_ARROW
    )

    fun load(prefs: SharedPreferences): List<DrawingTool> {
        // Returns null when nothing has been saved yet. The empty list then normalizes to the
        // order of ALL.
        val raw = prefs.getString(KEY, null)
        val stored = raw?.split(SEPARATOR)?.mapNotNull { DrawingTool.fromString(it) }.orEmpty()
        return normalize(stored)
    }

    /** Promote [tool] to the head of the order and persist. Returns the new order. */
    fun promoteAndSave(prefs: SharedPreferences, tool: DrawingTool): List<DrawingTool> {
        // Starts from the stored order, so the order the caller currently holds is ignored.
        val promoted = promote(load(prefs), tool)
        save(prefs, promoted)
        return promoted
    }

    fun save(prefs: SharedPreferences, order: List<DrawingTool>) {
        // Normalized before writing, so the saved list always holds each ALL tool exactly once.
        // apply() writes asynchronously.
        prefs.edit()
            .putString(KEY, normalize(order).joinToString(SEPARATOR) { it.name })
            .apply()
    }

    /** Pure: [tool] moved to the head of [order], followed by the rest in order. */
    fun promote(order: List<DrawingTool>, tool: DrawingTool): List<DrawingTool> =
        listOf(tool) + normalize(order).filter { it != tool }

    /** Pure: the first [count] tools of [order]. */
    fun visible(order: List<DrawingTool>, count: Int = LANDSCAPE_VISIBLE): List<DrawingTool> =
        normalize(order).take(count)

    /** Pure: drops unknown/duplicate entries and appends any missing [ALL] tools. */
    fun normalize(order: List<DrawingTool>): List<DrawingTool> {
        // Insertion order keeps the first occurrence of a tool. For example, [CIRCLE, SQUARE,
        // CIRCLE] becomes CIRCLE, SQUARE, then the other six tools in the order of ALL.
        val seen = LinkedHashSet<DrawingTool>()
        for (tool in order) if (tool in ALL) seen += tool
        // Tools that are already present keep their place. Only the missing ones are appended.
        for (tool in ALL) seen += tool
        return seen.toList()
    }
}
