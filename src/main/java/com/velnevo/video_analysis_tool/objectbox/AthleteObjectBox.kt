/*
 * Declares an ObjectBox athlete entity; an id left at its default of 0 marks a new object, so
 * ObjectBox assigns the id on put.
 */
package com.velnevo.video_analysis_tool.objectbox

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import java.util.Date

@Entity
data class AthleteObjectBox(
    @Id var id: Long = 0,
    var name: String,
    var sport: String,
    var team: String,
    var userId: String,
    var profilePicture: String,
    var lastUpdated: Date,
    var cloudUuid: String
)
