/*
 * Immutable state for the messages screen. isLoading and hasLoaded are separate flags, so the
 * default state is neither loading nor loaded, with no error.
 */
package com.velnevo.video_analysis_tool.ui.messages

import com.velnevo.video_analysis_tool.database.Athlete
import com.velnevo.video_analysis_tool.supabase.ChatConversation

data class MessagesUiState(
    val conversations: List<ChatConversation> = emptyList(),
    val isLoading: Boolean = false,
    val isFromCache: Boolean = false,
    val errorMessage: String? = null,
    val contacts: List<Athlete> = emptyList(),
    val hasLoaded: Boolean = false
)
