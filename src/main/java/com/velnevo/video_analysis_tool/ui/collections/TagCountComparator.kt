package com.velnevo.video_analysis_tool.ui.collections

import java.util.Comparator

/**
 * Comparator to sort collection items with the highest count first
 */
class TagCountComparator<T> : Comparator<T> {
    /**
     * Swapping b and a gives descending order; elements must be CollectionItem.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as CollectionItem).count, (a as CollectionItem).count)
}
