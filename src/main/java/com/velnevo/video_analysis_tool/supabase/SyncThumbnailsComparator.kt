/*
 * Orders videos newest first by created, since the arguments are passed to compareValues reversed.
 */
package com.velnevo.video_analysis_tool.supabase

import com.velnevo.video_analysis_tool.database.Video

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class SyncThumbnailsComparator : Comparator<Video> {
    override fun compare(a: Video, b: Video): Int = compareValues(b.created, a.created)
}
