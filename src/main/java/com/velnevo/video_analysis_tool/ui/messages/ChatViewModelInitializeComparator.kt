package com.velnevo.video_analysis_tool.ui.messages

import com.velnevo.video_analysis_tool.supabase.ChatMessageData
import kotlin.comparisons.compareValues

/** Orders the initially loaded messages oldest first by createdAt. */
class ChatViewModelInitializeComparator<T> : Comparator<Any?> {
    /**
     * Non-ChatMessageData elements throw ClassCastException. Under compareValues a null createdAt
     * sorts before every value.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as ChatMessageData).createdAt, (b as ChatMessageData).createdAt)
}
