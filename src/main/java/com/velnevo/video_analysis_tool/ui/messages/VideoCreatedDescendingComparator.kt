package com.velnevo.video_analysis_tool.ui.messages

import com.velnevo.video_analysis_tool.database.Video
import kotlin.comparisons.compareValues

/** Sort local videos newest-first by their creation time. */
class VideoCreatedDescendingComparator<T> : Comparator<Any?> {
    /**
     * Arguments are swapped (b before a), so later created values come first.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as Video).created, (a as Video).created)
}
