package com.velnevo.video_analysis_tool.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/** Review prompt counters carried over from the old store. */
@Entity
data class ReviewTracker(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var videoAnalysisPageViews: Long,
    var lastShown: Date,
    var numberOfTimesShown: Long,
)
