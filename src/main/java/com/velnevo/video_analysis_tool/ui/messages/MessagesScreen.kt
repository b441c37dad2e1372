/*
 * Shows the inbox. It reads MessagesViewModel.uiState, turns each ChatConversation into a
 * ConversationItem, and lists only the items that match the chosen MessageFilter, or an empty
 * state. loadIfNeeded runs on the first composition, and a lifecycle effect subscribes to realtime
 * updates and calls refreshFromCache on every resume. The floating button and the empty state both
 * call loadContacts before opening the new-chat sheet. Choosing a contact closes that sheet and
 * navigates to a direct chat route for that contact.
 */
package com.velnevo.video_analysis_tool.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.supabase.ChatConversation
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.components.CachedProfileAvatar

/** The inbox: cached then fetched conversations, filters, new chat from contacts, live refresh. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessagesScreen(navController: NavController, viewModel: MessagesViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    // The filter survives rotation through rememberSaveable; the new-chat sheet flag uses remember
    // and closes on recreation.
    var filter by rememberSaveable { mutableStateOf(MessageFilter.ALL) }
    var showNewChat by remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // The Unit key runs this once each time the screen enters composition, not on recompositions.
    LaunchedEffect(Unit) { viewModel.loadIfNeeded() }
    DisposableEffect(lifecycleOwner) {
        // Back on screen: reread the cache (a chat may have marked messages read).
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshFromCache()
        }
        // Adding the observer while already resumed delivers ON_RESUME at once, so the cache is
        // also reread on first display.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Called once each time this effect starts for a lifecycle owner.
        viewModel.subscribeToRealtime()
        MessagesScreenDisposable(lifecycleOwner, observer, viewModel)
    }

    // Used only to decide whether a preview gets the "You: " prefix.
    val uid = viewModel.currentUserId
    val items = state.conversations.map { it.toItem(uid) }
    // ALL keeps every conversation; TEAMS and DIRECT keep only the items of that ConversationType.
    val visible = items.filter {
        when (filter) {
            MessageFilter.ALL -> true
            MessageFilter.TEAMS -> it.type == ConversationType.TEAM
            MessageFilter.DIRECT -> it.type == ConversationType.DIRECT
        }
    }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        floatingActionButton = {
            FloatingActionButton(onClick = { viewModel.loadContacts(); showNewChat = true }) {
                MessagesScreenSingletons.newChatIcon()
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { navController.popBackStack() }) { MessagesScreenSingletons.backIcon() }
                Text("Messages", fontSize = 28.sp, fontWeight = FontWeight.Bold)
            }
            MessagesFilterChipsRow(filter, { filter = it }, Modifier.padding(16.dp))
            state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
            // Shown whenever the filtered list is empty and nothing is loading, so a filter that
            // matches nothing also shows it.
            if (visible.isEmpty() && !state.isLoading) {
                MessagesEmptyState({ viewModel.loadContacts(); showNewChat = true }, Modifier.fillMaxSize())
            } else {
                val content = ConversationContent(visible, navController, visible)
                LazyColumn(Modifier.fillMaxSize()) {
                    // Keyed by conversation id, so rows keep their identity when the order changes
                    // after a refresh.
                    items(visible.size, key = MessagesItemKey({ _, c: ConversationItem -> c.id }, visible)) { index ->
                        with(content) { Content(index) }
                    }
                }
            }
        }
    }

    if (showNewChat) {
        ModalBottomSheet(onDismissRequest = { showNewChat = false }) {
            // The subtitle joins the non-blank sport and team with " · ": sport "Soccer" with a
            // blank team gives "Soccer", and two blanks give "", which NewChatContactRow hides.
            val contacts = state.contacts.map { NewChatContact(it.userId, it.name, listOf(it.sport, it.team).filter { s -> s.isNotBlank() }.joinToString(" · "), it.profilePicture) }
            // The sheet is closed before navigating, so it is not showing on return.
            val onSelected: (NewChatContact) -> Unit = { contact ->
                showNewChat = false
                navController.navigate(Screen.Chat.createDirectRoute(contact.id, contact.name))
            }
            val content = NewChatContactContent(contacts, onSelected, contacts)
            Text("New chat", fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.padding(16.dp))
            if (contacts.isEmpty()) Text("No connected athletes yet.", Modifier.padding(16.dp))
            LazyColumn {
                items(contacts.size, key = { contacts[it].id }) { index -> with(content) { Content(index) } }
            }
        }
    }
}

/**
 * lastMessageFromMe needs a non-null sender equal to the current user; a null preview or avatar
 * becomes an empty string.
 */
private fun ChatConversation.toItem(currentUserId: String) = ConversationItem(
    id = id,
    name = title,
    lastMessagePreview = lastMessagePreview.orEmpty(),
    lastMessageFromMe = lastMessageSenderId != null && lastMessageSenderId == currentUserId,
    unreadCount = unreadCount,
    avatarStorageKey = avatarUrl.orEmpty(),
    type = if (isTeam) ConversationType.TEAM else ConversationType.DIRECT,
)

/**
 * Name and preview are each one line with an ellipsis; own last messages get a "You: " prefix.
 */
@Composable
internal fun ConversationRow(conversation: ConversationItem, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CachedProfileAvatar(imagePath = conversation.avatarStorageKey, username = conversation.name, size = 48.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(conversation.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                (if (conversation.lastMessageFromMe) "You: " else "") + conversation.lastMessagePreview,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            )
        }
        // The unread badge appears only for counts above zero.
        if (conversation.unreadCount > 0) {
            Box(
                Modifier.clip(RoundedCornerShape(50)).background(MaterialTheme.colorScheme.primary).padding(horizontal = 8.dp, vertical = 2.dp),
            ) { Text("${conversation.unreadCount}", color = Color.White, fontSize = 12.sp) }
        }
    }
}

@Composable
internal fun MessagesFilterChipsRow(selected: MessageFilter, onSelect: (MessageFilter) -> Unit, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Chips follow the enum's declaration order, and each label is the lowercased name with
        // its first letter capitalised, for example TEAMS becomes "Teams".
        MessageFilter.entries.forEach { f ->
            FilterChip(selected == f, f.name.lowercase().replaceFirstChar { it.uppercase() }) { onSelect(f) }
        }
    }
}

@Composable
internal fun NewChatContactRow(contact: NewChatContact, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CachedProfileAvatar(imagePath = contact.avatarStorageKey, username = contact.name, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(contact.name, fontWeight = FontWeight.SemiBold)
            // The subtitle line is left out when empty, so contacts with neither sport nor team
            // show only their name.
            if (contact.subtitle.isNotEmpty()) Text(contact.subtitle, fontSize = 13.sp)
        }
    }
}

@Composable
internal fun MessagesEmptyState(onNewChat: () -> Unit, modifier: Modifier = Modifier) {
    // Centred vertically and horizontally within the space the modifier gives it.
    Column(modifier, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("No conversations yet", fontWeight = FontWeight.SemiBold)
        TextButton(onClick = onNewChat) { Text("Start a chat") }
    }
}

/**
 * Fixed sample items: two direct chats, one with two unread messages, and one team chat whose last
 * message is from the current user.
 */
internal val PreviewConversations = listOf(
    ConversationItem("1", "Jordan Reyes", "Thanks coach!", unreadCount = 2, type = ConversationType.DIRECT),
    ConversationItem("2", "Varsity Track", "New drill video posted", lastMessageFromMe = true, type = ConversationType.TEAM),
    ConversationItem("3", "Sam Lee", "See you at practice", type = ConversationType.DIRECT),
)
