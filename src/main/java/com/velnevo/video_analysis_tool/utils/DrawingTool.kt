package com.velnevo.video_analysis_tool.utils

/** The editor's drawing tools; the names are stored in prefs. */
enum class DrawingTool {
    STRAIGHT_LINE,
    FREE_LINE,
    SQUARE,
    CIRCLE,
    ANGLE,
    TIMER,
    STRAIGHT_ARROW,
    FREE_DRAW_ARROW;

    companion object {
        /** The tool stored under [name], or null for a name that is none of them. */
        fun fromString(name: String): DrawingTool? = entries.firstOrNull { it.name == name }
    }
}
