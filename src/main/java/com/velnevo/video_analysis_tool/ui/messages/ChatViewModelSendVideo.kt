/*
 * Shares a local video into a chat conversation by resolving its cloud id to a server UUID,
 * sending a video message through the repository, appending that message and recording the video
 * in the shared-videos list. Any failure other than cancellation becomes a user-facing error
 * message, and isSending is cleared afterwards.
 */
package com.velnevo.video_analysis_tool.ui.messages

import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.supabase.ChatConversation
import com.velnevo.video_analysis_tool.supabase.ConversationSharedVideoData
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

/** Sends [video] to [conversation] and adds it to the shared videos if it isn't listed yet. */
internal suspend fun ChatViewModel.sendVideoToConversation(video: Video, conversation: ChatConversation) {
    try {
        // A missing cloudId or an unresolved UUID both throw here and land in the generic catch
        // below.
        val cloudId = video.cloudId ?: throw IllegalStateException("Video hasn't finished uploading yet.")
        val uuid = repository.fetchVideoUuid(cloudId) ?: throw IllegalStateException("Video hasn't finished uploading yet.")
        val msg = repository.sendVideoMessage(conversation.id, uuid)
        append(msg)
        val videoUuid = msg.videoUuid
        if (videoUuid != null) {
            _uiState.update {
                // When the UUID is already listed the state is left unchanged, so sharing it again
                // adds no duplicate; new entries go first.
                if (it.sharedVideos.any { it.videoUuid == videoUuid }) it
                else it.copy(
                    sharedVideos = listOf(
                        ConversationSharedVideoData(
                            videoUuid = videoUuid,
                            videoTitle = msg.videoTitle,
                            thumbnailUrl = msg.videoThumbnailUrl,
                            sharedBy = msg.senderId,
                            sharedAt = msg.createdAt,
                        )
                    ) + it.sharedVideos
                )
            }
        }
        _uiState.update { it.copy(errorMessage = null) }
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates; isSending is then left as it was.
        throw e
    } catch (e: Exception) {
        _uiState.update { it.copy(errorMessage = "Video didn't send. Check your connection.") }
    }
    _uiState.update { it.copy(isSending = false) }
}
