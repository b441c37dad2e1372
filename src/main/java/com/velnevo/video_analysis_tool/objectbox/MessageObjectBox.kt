/*
 * Stores a message as an ObjectBox entity keyed by the Long localId, which is separate from the
 * String id property.
 */
package com.velnevo.video_analysis_tool.objectbox

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import java.util.Date

@Entity
data class MessageObjectBox (
    @Id var localId: Long = 0,
    var id: String,
    var senderId: String,
    var message: String,
    var sentDate: Date,
    var read: Boolean,
    var sharedVideoId: String
)
