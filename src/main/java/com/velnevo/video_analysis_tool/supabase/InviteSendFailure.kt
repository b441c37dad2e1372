/*
 * Holds an invite-send failure message plus a dropTeamFromPicker flag.
 */
package com.velnevo.video_analysis_tool.supabase

data class InviteSendFailure(
    val message: String,
    val dropTeamFromPicker: Boolean
)
