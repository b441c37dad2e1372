package com.velnevo.video_analysis_tool.ui.messages

import com.velnevo.video_analysis_tool.supabase.ChatMessageData
import kotlin.comparisons.compareValues

/** Orders messages oldest first by createdAt when appending. */
class ChatViewModelAppendComparator<T> : Comparator<Any?> {
    /**
     * Throws ClassCastException for any element that isn't ChatMessageData. compareValues puts
     * null createdAt first.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as ChatMessageData).createdAt, (b as ChatMessageData).createdAt)
}
