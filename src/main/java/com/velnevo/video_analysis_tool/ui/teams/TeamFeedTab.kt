package com.velnevo.video_analysis_tool.ui.teams

/** Activity / Videos segments of the team feed. */
enum class TeamFeedTab { ACTIVITY, VIDEOS }
