package com.velnevo.video_analysis_tool.ui.messages

import com.velnevo.video_analysis_tool.supabase.ChatMessageData
import kotlin.comparisons.compareValues

/**
 * Orders merged messages by createdAt ascending. Equal createdAt values
 * compare as 0, so those messages keep their existing relative order.
 */
class ChatViewModelMergeComparator<T> : Comparator<Any?> {
    /**
     * Any element that isn't ChatMessageData throws ClassCastException. compareValues ranks a null
     * createdAt ahead of all non-null values.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as ChatMessageData).createdAt, (b as ChatMessageData).createdAt)
}
