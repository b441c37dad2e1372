package com.velnevo.video_analysis_tool.utils

import com.velnevo.video_analysis_tool.database.Video
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

/**
 * Orders videos by a [VideoSortOption] into titled sections. Date-based options give one section
 * per day ("Today", "Yesterday", then the date); every other option gives one section, titled with
 * the option's label, holding the whole ordered list.
 */
object VideoSorting {
    val default: VideoSortOption = VideoSortOption.NEWEST_FIRST

    fun applySortOption(option: VideoSortOption, videos: List<Video>, now: Date = Date()): Map<String, List<Video>> {
        val sorted = when (option) {
            VideoSortOption.NEWEST_FIRST -> return VideoDateGrouping.groupByDay(videos, now, ascending = false)
            VideoSortOption.OLDEST_FIRST -> return VideoDateGrouping.groupByDay(videos, now, ascending = true)
            VideoSortOption.RECENTLY_VIEWED -> videos.sortedByDescending { it.lastViewed }
            VideoSortOption.LARGEST_FIRST -> videos.sortedByDescending { it.fileSize }
            VideoSortOption.SMALLEST_FIRST -> videos.sortedBy { it.fileSize }
            VideoSortOption.ALPHABETICAL_AZ -> videos.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title })
            VideoSortOption.ALPHABETICAL_ZA -> videos.sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.title })
        }
        return if (sorted.isEmpty()) emptyMap() else mapOf(option.label to sorted)
    }
}

/**
 * Sections of the videos this flow emits, in the order [sortOption] names; re-emitted when the
 * videos or the option change, and at midnight, when "Today" becomes "Yesterday".
 */
fun Flow<List<Video>>.sortedIntoSections(sortOption: Flow<VideoSortOption>): Flow<Map<String, List<Video>>> =
    combine(this, sortOption, dayChanges()) { videos, option, _ -> VideoSorting.applySortOption(option, videos) }

/** The current local day at once, then the new day each time the clock passes midnight. */
fun dayChanges(zone: ZoneId = ZoneId.systemDefault()): Flow<LocalDate> = flow {
    while (true) {
        val today = LocalDate.now(zone)
        emit(today)
        val nextMidnight = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        delay((nextMidnight - System.currentTimeMillis()).coerceAtLeast(1))
    }
}
