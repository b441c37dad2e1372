/*
 * Holds the messages screen state: the conversation list from cache and network, contacts from the
 * local athlete table, and reactions to realtime incoming messages. Every load writes into one
 * MutableStateFlow through `update { copy }`, and the UI reads it through the read-only `uiState`.
 * The first `loadIfNeeded` call shows cached conversations and then fetches fresh ones, while
 * later calls only reread the cache. Incoming messages reread the cache for known conversations or
 * trigger a network refresh for unknown ones.
 */
package com.velnevo.video_analysis_tool.ui.messages

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.supabase.ChatMessageData
import com.velnevo.video_analysis_tool.supabase.MessagingRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MessagesViewModel : ViewModel() {
    private val repository = MessagingRepository()
    private val _uiState = MutableStateFlow(MessagesUiState())
    val uiState: StateFlow<MessagesUiState> = _uiState.asStateFlow()

    private val realtime = IncomingMessagesSubscription(repository)

    /**
     * Empty when no user is signed in.
     */
    val currentUserId: String
        get() = MyApplication.userRepository.currentUser?.userID.orEmpty()

    fun loadIfNeeded() {
        if (_uiState.value.hasLoaded) {
            refreshFromCache()
            return
        }

        // Set before launching, so a repeated call during the first load rereads the cache instead
        // of starting a second full load.
        _uiState.update { it.copy(hasLoaded = true) }
        viewModelScope.launch {
            val cached = runCatching { repository.cachedConversations() }.getOrDefault(emptyList())
            _uiState.update { state ->
                state.copy(conversations = cached)
            }
            // Cached entries are already in state here, so `refresh` will not show the spinner
            // when the cache had data.
            refresh()
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // The spinner shows only when nothing is on screen. For example, with 3 cached
            // conversations `isLoading` stays false and the list stays visible during the fetch.
            _uiState.update { it.copy(isLoading = it.conversations.isEmpty()) }
            try {
                val fresh = repository.fetchConversations()
                _uiState.update {
                    it.copy(
                        conversations = fresh,
                        isLoading = false,
                        isFromCache = false,
                        errorMessage = null,
                    )
                }
            } catch (e: Exception) {
                // Network fetch failed: fall back to the cached conversations if there are any
                val fallback = runCatching { repository.cachedConversations() }.getOrDefault(emptyList())
                // With an empty fallback, the conversations already on screen are kept and only
                // the error is set.
                _uiState.update { state ->
                    if (fallback.isNotEmpty()) {
                        state.copy(
                            conversations = fallback,
                            isLoading = false,
                            isFromCache = true,
                            errorMessage = null,
                        )
                    } else {
                        state.copy(isLoading = false, errorMessage = "Couldn't load messages. Check your connection.")
                    }
                }
                println("Conversation refresh failed: ${e.message}")
            }
        }
    }

    fun refreshFromCache() {
        viewModelScope.launch {
            val cached = runCatching { repository.cachedConversations() }.getOrDefault(emptyList())
            _uiState.update { state ->
                if (cached.isNotEmpty() || state.conversations.isEmpty()) {
                    state.copy(conversations = cached)
                } else {
                    state
                }
            }
        }
    }

    fun loadContacts() {
        viewModelScope.launch {
            try {
                // Drops athletes without a userId and the current user, keeps the first athlete
                // per userId, and sorts by lowercase name.
                val athletes = MyApplication.db.athleteDao().getAll()
                    .filter { it.userId.isNotEmpty() && it.userId != currentUserId }
                    .distinctBy { it.userId }
                    .sortedBy { it.name.lowercase() }
                _uiState.update { it.copy(contacts = athletes) }
            } catch (e: Exception) {
                // On failure, the previous contacts stay in state.
                println("Failed to load contacts: ${e.message}")
            }
        }
    }

    fun subscribeToRealtime() = realtime.start(viewModelScope) { msg -> handleIncoming(msg) }

    override fun onCleared() {
        // viewModelScope is already cancelled here, so the unsubscribe runs in a scope of its own.
        realtime.stop(CoroutineScope(Dispatchers.Main))
        super.onCleared()
    }

    fun unsubscribeFromRealtime() = realtime.stop(viewModelScope)

    private fun handleIncoming(message: ChatMessageData) {
        // An unknown conversation id means a new conversation, so the network is queried to make
        // it appear.
        val exists = _uiState.value.conversations.any { it.id == message.conversationId }
        if (exists) {
            refreshFromCache()
        } else {
            refresh()
        }
    }
}
