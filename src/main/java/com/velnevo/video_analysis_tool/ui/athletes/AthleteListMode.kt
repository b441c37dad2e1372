/*
 * Declares a two-value enum that selects between athletes and teams.
 */
package com.velnevo.video_analysis_tool.ui.athletes

enum class AthleteListMode { ATHLETES, TEAMS }
