package com.velnevo.video_analysis_tool.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A tag name; a null id lets the database assign one on insert. */
@Entity
data class Tag(
    @PrimaryKey(autoGenerate = true) var id: Int?,
    var name: String,
)
