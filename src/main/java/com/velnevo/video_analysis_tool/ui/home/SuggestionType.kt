package com.velnevo.video_analysis_tool.ui.home

/** What a search suggestion filters by. */
enum class SuggestionType { ATHLETE, TAG, SPORT, TEAM }
