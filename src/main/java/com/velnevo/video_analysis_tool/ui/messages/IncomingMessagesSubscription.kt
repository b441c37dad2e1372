package com.velnevo.video_analysis_tool.ui.messages

import com.velnevo.video_analysis_tool.supabase.ChatMessageData
import com.velnevo.video_analysis_tool.supabase.MessagingRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A view model's subscription to incoming chat messages. One that is stopped while it is still
 * being made is removed as soon as it exists.
 */
internal class IncomingMessagesSubscription(private val repository: MessagingRepository) {
    private var token: Long? = null
    private var generation = 0

    fun start(scope: CoroutineScope, onMessage: (ChatMessageData) -> Unit) {
        // Any earlier subscription is removed before a new one starts.
        stop(scope)
        val started = generation
        scope.launch {
            withContext(NonCancellable) {
                // The token is stored only once the subscription call returns.
                val newToken = repository.subscribeToIncomingMessages(onMessage)
                if (started == generation) {
                    token = newToken
                } else {
                    repository.unsubscribeFromIncomingMessages(newToken)
                }
            }
        }
    }

    fun stop(scope: CoroutineScope) {
        generation++
        val current = token ?: return
        // The token is cleared before the unsubscribe runs, so a repeat call finds none and does
        // nothing.
        token = null
        scope.launch { repository.unsubscribeFromIncomingMessages(current) }
    }
}
