package com.velnevo.video_analysis_tool.ui.messages

import com.velnevo.video_analysis_tool.supabase.ConversationSharedVideoData
import kotlin.comparisons.compareValues

/** Sort shared videos newest-first by when they were shared. */
class SharedVideoSharedAtDescendingComparator<T> : Comparator<Any?> {
    /**
     * Swapping b and a reverses the order, so newest comes first. A null sharedAt sorts last.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as ConversationSharedVideoData).sharedAt, (a as ConversationSharedVideoData).sharedAt)
}
