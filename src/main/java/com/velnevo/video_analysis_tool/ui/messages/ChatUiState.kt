/*
 * Holds one snapshot of a chat screen's state: the loaded conversation, header text, messages,
 * participants keyed by string, shared and shareable videos, invitable teams, and the loading,
 * sending and error flags. Every field has a default, so ChatUiState() with no arguments has no
 * conversation, empty lists and all flags off; as a data class, single fields can be changed
 * through copy().
 */
package com.velnevo.video_analysis_tool.ui.messages

import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.supabase.ChatConversation
import com.velnevo.video_analysis_tool.supabase.ChatMessageData
import com.velnevo.video_analysis_tool.supabase.ChatParticipantData
import com.velnevo.video_analysis_tool.supabase.ConversationSharedVideoData
import com.velnevo.video_analysis_tool.supabase.Team

data class ChatUiState(
    val conversation: ChatConversation? = null,
    val headerTitle: String = "",
    val headerSubtitle: String = "",
    val headerAvatarKey: String = "",
    val messages: List<ChatMessageData> = emptyList(),
    val participants: Map<String, ChatParticipantData> = emptyMap(),
    val sharedVideos: List<ConversationSharedVideoData> = emptyList(),
    val shareableVideos: List<Video> = emptyList(),
    val invitableTeams: List<Team> = emptyList(),
    val isLoadingInvitableTeams: Boolean = false,
    val invitableTeamsFromCache: Boolean = false,
    val isLoading: Boolean = false,
    val isSending: Boolean = false,
    val isLoadingOlder: Boolean = false,
    val errorMessage: String? = null,
) {
    /**
     * True only for a non-null conversation whose type is "DIRECT" (in any case); while no
     * conversation is loaded it is false.
     */
    val canSendTeamInvite: Boolean get() = conversation?.type.equals("DIRECT", ignoreCase = true)
    /**
     * Computed on each read without looking at any field, so it is true for every instance.
     */
    val canSendMessages: Boolean get() = true
}
