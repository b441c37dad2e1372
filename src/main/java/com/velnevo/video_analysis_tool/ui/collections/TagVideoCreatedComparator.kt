package com.velnevo.video_analysis_tool.ui.collections

import com.velnevo.video_analysis_tool.database.Video
import java.util.Comparator

/**
 * Comparator to sort videos with the newest created dates first
 */
class TagVideoCreatedComparator<T> : Comparator<T> {
    /**
     * Swapping b and a gives descending order; elements must be Video.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as Video).created, (a as Video).created)
}
