/*
 * Persists review-tracking counters as an ObjectBox entity; lastShown is its only nullable
 * property, so it may hold no date.
 */
package com.velnevo.video_analysis_tool.objectbox

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import java.util.Date

@Entity
data class ReviewTrackerObjectBox (
    @Id var id: Long = 0,
    var videoAnalysisPageViews: Long,
    var lastShown: Date?,
    var numberOfTimesShown: Long
)
