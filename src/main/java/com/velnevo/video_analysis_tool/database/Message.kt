package com.velnevo.video_analysis_tool.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/** A message carried over from the old store; localId is the key, id the message's own id. */
@Entity
data class Message(
    @PrimaryKey(autoGenerate = true) var localId: Long = 0,
    var id: String,
    var senderId: String,
    var message: String,
    var sentDate: Date,
    var read: Boolean,
    var sharedVideoId: String,
)
