package com.velnevo.video_analysis_tool.utils

/** How videos are listed. */
enum class VideoSortOption(val label: String) {
    /**
     * entries returns the options in this declaration order.
     */
    NEWEST_FIRST("Newest first"),
    OLDEST_FIRST("Oldest first"),
    RECENTLY_VIEWED("Recently viewed"),
    LARGEST_FIRST("Largest first"),
    SMALLEST_FIRST("Smallest first"),
    ALPHABETICAL_AZ("A → Z"),
    /**
     * label is the text displayed for each option.
     */
    ALPHABETICAL_ZA("Z → A");

    /** Date-based options produce a day-by-day grouped list rather than a flat one. */
    val isDateBased: Boolean get() = this == NEWEST_FIRST || this == OLDEST_FIRST
}
