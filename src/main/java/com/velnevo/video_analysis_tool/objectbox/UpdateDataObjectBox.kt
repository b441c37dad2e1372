package com.velnevo.video_analysis_tool.objectbox

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

/**
 * Pairs a local objectId with its cloud uuid. type and action are free strings.
 */
@Entity
data class UpdateDataObjectBox(
    @Id var id: Long = 0, // Primary Key
    var type: String, // Type of object
    var action: String, //Type of change
    var objectId: Long, // Local object id
    var clouduuid: String // Cloud uuid
)
