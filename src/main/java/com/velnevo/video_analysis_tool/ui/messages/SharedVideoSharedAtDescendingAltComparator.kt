package com.velnevo.video_analysis_tool.ui.messages

import com.velnevo.video_analysis_tool.supabase.ConversationSharedVideoData
import kotlin.comparisons.compareValues

/** Sort shared videos newest-first by when they were shared. */
class SharedVideoSharedAtDescendingAltComparator<T> : Comparator<Any?> {
    /**
     * b is compared before a to give descending order. Any null sharedAt ends up last.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as ConversationSharedVideoData).sharedAt, (a as ConversationSharedVideoData).sharedAt)
}
