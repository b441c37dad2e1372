package com.velnevo.video_analysis_tool.ui.home

// Search suggestion with its type and number of matching videos
data class SearchSuggestion(
    val name: String,
    val type: SuggestionType,
    val videoCount: Int
)
