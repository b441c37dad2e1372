package com.velnevo.video_analysis_tool.utils

import com.velnevo.video_analysis_tool.database.Video
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Sorting and date-based grouping of videos.
 *
 * Date sections use "Today"/"Yesterday" for the two most recent days and the full date otherwise.
 */
object VideoDateGrouping {
    /**
     * A new formatter per call, since SimpleDateFormat keeps mutable state.
     */
    private fun dayFormatter() = SimpleDateFormat("MMMM d, yyyy", Locale.getDefault())

    /** The section a video filed on [date] falls under, relative to [now]. */
    fun sectionLabel(date: Date, now: Date = Date()): String =
        sectionLabel(date, now, dayFormatter())

    private fun sectionLabel(date: Date, now: Date, formatter: SimpleDateFormat): String {
        val today = startOfDay(now)
        // Calendar.add carries across month and year boundaries, so January 1 yields December 31.
        val yesterday = startOfDay(now).apply { add(Calendar.DAY_OF_YEAR, -1) }
        val day = startOfDay(date).timeInMillis
        // Days compare by local midnight. Any other day, including a future one, gets the full
        // date.
        return when (day) {
            today.timeInMillis -> TODAY
            yesterday.timeInMillis -> YESTERDAY
            else -> formatter.format(date)
        }
    }

    private fun startOfDay(date: Date): Calendar = Calendar.getInstance().apply {
        time = date
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    /**
     * Sorts [videos] newest or oldest first, grouped into date sections.
     *
     * Sections are emitted in the same direction as the list itself.
     */
    fun groupByDay(
        videos: List<Video>,
        now: Date = Date(),
        ascending: Boolean = false,
    ): Map<String, List<Video>> {
        // One formatter for the whole call.
        val formatter = dayFormatter()
        // Labels are cached per day so each day is labelled once.
        val labels = mutableMapOf<Long, String>()
        val sorted = if (ascending) videos.sortedBy { it.created } else videos.sortedByDescending { it.created }
        // groupBy keeps first-seen order and the sort is stable, so sections and their videos
        // follow the sort direction.
        return sorted.groupBy { labels.getOrPut(startOfDay(it.created).timeInMillis) { sectionLabel(it.created, now, formatter) } }
    }

    private const val TODAY = "Today"
    private const val YESTERDAY = "Yesterday"
}
