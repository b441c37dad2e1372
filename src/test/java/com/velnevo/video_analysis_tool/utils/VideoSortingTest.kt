/*
 * Checks VideoSorting.applySortOption and the sortedIntoSections flow operator, which turn a video
 * list into an ordered map from section label to videos. A fixed now is passed in, so day labels
 * don't depend on when the test runs. Date options give one section per calendar day. The other
 * options give a single section keyed by the option's label, and an empty input gives an empty
 * map.
 */
package com.velnevo.video_analysis_tool.utils

import com.velnevo.video_analysis_tool.database.Video
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar
import java.util.Date

class VideoSortingTest {
    /**
     * Calendar.set leaves the milliseconds from the current time, but every created date is
     * derived from this same value.
     */
    private val now: Date = Calendar.getInstance().apply { set(2026, Calendar.MARCH, 10, 12, 0, 0) }.time

    /**
     * created lies exactly daysAgo times 86,400,000 ms before now. Only id, title and size vary
     * between test videos.
     */
    private fun video(id: Int, daysAgo: Int, title: String = "v$id", size: Long = 0) = Video(
        id = id, title = title, videoPath = "/video/$id.mp4", thumbnailPath = "",
        created = Date(now.time - daysAgo * 86_400_000L), resolution = "", frameRate = 30, tags = mutableListOf(),
        athleteId = -1, cloudAthleteIds = mutableListOf(), cloudId = null, updatedAt = now, lastViewed = now, fileSize = size,
    )

    @Test
    fun dateOptionsGiveOneSectionPerDayInListOrder() {
        val videos = listOf(video(1, 5), video(2, 0), video(3, 1), video(4, 0))

        val newest = VideoSorting.applySortOption(VideoSortOption.NEWEST_FIRST, videos, now)
        // Videos 2 and 4 are from today, 3 from yesterday and 1 from five days ago. The older
        // label is computed rather than written out.
        assertEquals(listOf("Today", "Yesterday", VideoDateGrouping.sectionLabel(videos[0].created, now)), newest.keys.toList())
        assertEquals(listOf(3), newest["Yesterday"]!!.map { it.id })

        val oldest = VideoSorting.applySortOption(VideoSortOption.OLDEST_FIRST, videos, now)
        // Flattened oldest first, video 1 (five days old) comes before 3 (one day old).
        assertEquals(listOf(1, 3), oldest.values.flatten().take(2).map { it.id })
    }

    @Test
    fun otherOptionsGiveOneOrderedSection() {
        val videos = listOf(video(1, 0, "beta", 20), video(2, 0, "Alpha", 30), video(3, 0, "gamma", 10))

        val largest = VideoSorting.applySortOption(VideoSortOption.LARGEST_FIRST, videos, now)
        assertEquals(listOf(VideoSortOption.LARGEST_FIRST.label), largest.keys.toList())
        // Sizes 30, 20 and 10 belong to ids 2, 1 and 3, which gives that order.
        assertEquals(listOf(2, 1, 3), largest.values.single().map { it.id })
        assertEquals(listOf(2, 1, 3), VideoSorting.applySortOption(VideoSortOption.ALPHABETICAL_AZ, videos, now).values.single().map { it.id })
        // An empty list yields no sections at all, not an empty one.
        assertEquals(emptyMap<String, List<Video>>(), VideoSorting.applySortOption(VideoSortOption.SMALLEST_FIRST, emptyList(), now))
    }

    @Test
    fun sectionsFollowTheChosenOption() = runBlocking {
        val option = MutableStateFlow(VideoSortOption.SMALLEST_FIRST)
        // SMALLEST_FIRST on sizes 5 and 1 puts id 2 first. first() takes only the first emission.
        val sections = flowOf(listOf(video(1, 0, size = 5), video(2, 0, size = 1))).sortedIntoSections(option)

        assertEquals(listOf(2, 1), sections.first().values.single().map { it.id })
    }
}
