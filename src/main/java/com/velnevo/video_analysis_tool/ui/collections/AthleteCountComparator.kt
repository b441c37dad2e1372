/*
 * Orders CollectionItem values by count, highest first, by swapping compareValues arguments.
 */
package com.velnevo.video_analysis_tool.ui.collections

import java.util.Comparator

class AthleteCountComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as CollectionItem).count, (a as CollectionItem).count)
}
