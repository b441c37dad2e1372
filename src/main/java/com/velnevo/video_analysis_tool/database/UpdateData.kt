package com.velnevo.video_analysis_tool.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Pairs a local object id with its cloud uuid; type and action are free strings. */
@Entity
data class UpdateData(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var type: String,
    var action: String,
    var objectId: Long,
    var clouduuid: String,
)
