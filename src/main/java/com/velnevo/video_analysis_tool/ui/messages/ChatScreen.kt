/*
 * Renders one conversation: a header, a two-page pager holding the message thread and the
 * shared-videos list, an input bar, and bottom sheets for picking a video and choosing a team
 * invite. All data comes from ChatViewModel.uiState, and every user action goes back through a
 * view model call such as sendText, sendVideo, sendTeamInvite, loadSharedVideos or markRead. The
 * screen calls initialize whenever the conversation or user id changes, with "new" passed as a
 * null id. It calls subscribeToRealtime when the lifecycle effect starts and markRead on each
 * resume. On every recomposition it maps raw ChatMessageData and ConversationSharedVideoData rows
 * into the ChatMessage and SharedVideo items the rows draw.
 */
package com.velnevo.video_analysis_tool.ui.messages

import android.content.Context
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.supabase.ChatMessageData
import com.velnevo.video_analysis_tool.supabase.ConversationSharedVideoData
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.components.CachedProfileAvatar
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One conversation: the thread (cached, then fetched, older pages on scrolling to the top) and the
 * shared-videos tab. [conversationId] "new" with [otherUserId] opens the direct chat with that user.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    navController: NavController,
    conversationId: String?,
    otherUserId: String?,
    title: String?,
    openVideoPicker: Boolean = false,
    viewModel: ChatViewModel = viewModel(),
) {
    // Each new uiState value recomposes the whole screen, so the mappings below are rebuilt from
    // it every time.
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // The draft and the picker flag use rememberSaveable and survive rotation, while showInvite
    // and videoFilter use plain remember and reset when the activity is recreated.
    var draft by rememberSaveable { mutableStateOf("") }
    // Starts from openVideoPicker, so arriving with it set to true opens the picker sheet on the
    // first frame.
    var showPicker by rememberSaveable { mutableStateOf(openVideoPicker) }
    var showInvite by remember { mutableStateOf(false) }
    var videoFilter by remember { mutableStateOf(VideoFilter.ALL) }
    // Exactly two pages: index 0 is the chat thread and index 1 is the shared videos; the tab
    // indices and ChatScrollToPageAction calls rely on this order.
    val pagerState = rememberPagerState { 2 }
    val listState = rememberLazyListState()

    // Reruns when either id changes; mapping "new" to null leaves the view model with only
    // otherUserId to find or start the direct chat.
    LaunchedEffect(conversationId, otherUserId) {
        viewModel.initialize(conversationId?.takeIf { it != "new" }, otherUserId, title)
    }
    DisposableEffect(lifecycleOwner) {
        // A lifecycle observer added while the owner is already resumed receives ON_RESUME at
        // once, so markRead runs on first display as well as on every later return.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) viewModel.markRead() }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Called once each time this effect starts for a lifecycle owner, not on every
        // recomposition.
        viewModel.subscribeToRealtime()
        ChatObserverDisposable(lifecycleOwner, observer, viewModel)
    }
    // Reaching the top of a loaded thread asks for the next older page.
    LaunchedEffect(listState) {
        // snapshotFlow emits only when the pair changes; the flag is true only while messages
        // exist and nothing is loading.
        snapshotFlow { listState.firstVisibleItemIndex to (state.messages.isNotEmpty() && !state.isLoading) }
            .collect(OlderMessagesCollector(viewModel))
    }
    // A new newest message (sent or received) scrolls the thread to the bottom.
    LaunchedEffect(state.messages.lastOrNull()?.id) {
        // Keyed on the newest message id, so prepending an older page leaves the key unchanged and
        // does not jump the list; scrollToItem moves without animation.
        if (state.messages.isNotEmpty()) listState.scrollToItem(state.messages.lastIndex)
    }

    // A null conversation counts as a direct chat, so sender avatars stay hidden until the
    // conversation is known.
    val isTeam = state.conversation?.isTeam == true
    // Remembered so the formatter is not rebuilt on each recomposition; "h:mm a" renders, for
    // example, 15:05 as "3:05 PM" in an English locale.
    val timeFormat = remember { SimpleDateFormat("h:mm a", Locale.getDefault()) }
    val messages = state.messages.map { it.toChatMessage(viewModel, timeFormat, isTeam) }

    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { navController.popBackStack() }) { ChatScreenSingletons.backIcon() }
                CachedProfileAvatar(imagePath = state.headerAvatarKey, username = state.headerTitle, size = 36.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(state.headerTitle, fontWeight = FontWeight.Bold)
                    if (state.headerSubtitle.isNotEmpty()) Text(state.headerSubtitle, fontSize = 12.sp)
                }
            }
            TabRow(selectedTabIndex = pagerState.currentPage) {
                // Each label's index equals its page, and the tab highlight follows
                // pagerState.currentPage, so swiping also moves the selected tab.
                listOf("Chat", "Shared videos").forEachIndexed { i, label ->
                    Tab(selected = pagerState.currentPage == i, onClick = {
                        if (i == 1) viewModel.loadSharedVideos()
                        scope.launch { ChatScrollToPageAction(pagerState, i)(this) }
                    }, text = { Text(label) })
                }
            }
            // The error line sits above the pager, so it shows on both pages.
            state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(8.dp)) }
            // weight(1f) gives the pager all height left between the header and the input bar.
            HorizontalPager(pagerState, Modifier.weight(1f)) { page ->
                if (page == 0) {
                    val content = ChatItemContent(messages, scope, viewModel, navController, context)
                    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), state = listState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Rows are keyed by message id, so existing rows keep their identity when
                        // older messages are inserted above them.
                        items(messages.size, key = ChatItemKeyLambda({ m: ChatMessage -> m.id }, messages)) { content(this, it) }
                    }
                } else {
                    // Ownership is decided by comparing sharedBy to this id: SHARED_BY_OTHER keeps
                    // every entry whose sharer is not the current user.
                    val uid = viewModel.currentUserId
                    val other = state.headerTitle
                    val shared = state.sharedVideos
                        .filter {
                            when (videoFilter) {
                                VideoFilter.ALL -> true
                                VideoFilter.SHARED_BY_ME -> it.sharedBy == uid
                                VideoFilter.SHARED_BY_OTHER -> it.sharedBy != uid
                            }
                        }
                        .map { it.toSharedVideo(viewModel, uid) }
                    // SharedVideo.id holds the videoUuid (see toSharedVideo), which is what
                    // openVideo resolves.
                    val onVideoClick: (SharedVideo) -> Unit = { v -> scope.openVideo(viewModel, navController, context, v.id) }
                    Column {
                        // The header title becomes the third chip's label, as in "Shared by Sam".
                        VideoFilterChips(videoFilter, { videoFilter = it }, other)
                        LazyColumn(Modifier.fillMaxSize()) {
                            items(shared.size, key = { shared[it].id }) { SharedVideoItem(shared[it], SharedVideoClick(onVideoClick, shared[it])) }
                        }
                    }
                }
            }
            // The draft is cleared only when sendText invokes its callback, so it stays in the
            // field otherwise; the sixth lambda switches to page 1 and loads the shared videos.
            MessageInputBar(
                draft,
                { draft = it },
                { viewModel.sendText(draft) { draft = "" } },
                { showPicker = true },
                { showInvite = true },
                { scope.launch { ChatScrollToPageAction(pagerState, 1)(this) }; viewModel.loadSharedVideos() },
                canInvite = state.canSendTeamInvite && state.invitableTeams.isNotEmpty(),
                isSending = state.isSending,
            )
        }
    }

    if (showPicker) {
        ModalBottomSheet(onDismissRequest = { showPicker = false }) {
            val videos = state.shareableVideos
            // Picking a video hides the sheet before sendVideo runs; the "MMM d, yyyy" formatter
            // is recreated whenever the sheet content recomposes.
            val item = ChatVideoPickerSheetItem(videos, { showPicker = false; viewModel.sendVideo(it) }, context, SimpleDateFormat("MMM d, yyyy", Locale.getDefault()))
            Text("Share a video", fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp))
            // With no videos, the message appears above a LazyColumn that is empty.
            if (videos.isEmpty()) Text("No uploaded videos to share yet.", Modifier.padding(16.dp))
            LazyColumn(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(videos.size, key = { videos[it].id }) { item(this, it) }
            }
        }
    }
    if (showInvite) {
        ModalBottomSheet(onDismissRequest = { showInvite = false }) {
            Text("Invite to a team", fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp))
            // Each team row closes the sheet and then sends the invite for that team's id.
            state.invitableTeams.forEach { team ->
                Text(team.name, Modifier.fillMaxWidth().clickable { showInvite = false; viewModel.sendTeamInvite(team.id) }.padding(16.dp))
            }
        }
    }
}

/**
 * Invite is tested before video, so a message flagged as both renders as an invite; null text
 * fields become empty strings, while the invite thumbnail stays nullable.
 */
private fun ChatMessageData.toChatMessage(viewModel: ChatViewModel, timeFormat: SimpleDateFormat, isTeam: Boolean) = ChatMessage(
    id = id,
    content = when {
        isInvite -> MessageContent.Invite(inviteToken.orEmpty(), inviteTeamId.orEmpty(), inviteTeamName.orEmpty(), inviteThumbnailUrl)
        isVideo -> MessageContent.Video(videoThumbnailUrl.orEmpty(), "", videoTitle.orEmpty())
        else -> MessageContent.Text(body.orEmpty())
    },
    isFromMe = viewModel.isMine(this),
    timestamp = timeFormat.format(createdAt),
    senderName = viewModel.senderName(senderId),
    senderAvatarKey = viewModel.senderAvatarKey(this),
    videoUuid = videoUuid,
    isTeamChat = isTeam,
)

/**
 * A missing title shows as "Video"; the current user's shares read "You", and others use
 * senderName; the date renders as "MMM d", for example "Mar 4".
 */
private fun ConversationSharedVideoData.toSharedVideo(viewModel: ChatViewModel, uid: String) = SharedVideo(
    id = videoUuid,
    title = videoTitle ?: "Video",
    duration = "",
    sharedBy = if (sharedBy == uid) "You" else viewModel.senderName(sharedBy),
    sharedByMe = sharedBy == uid,
    dateShared = SimpleDateFormat("MMM d", Locale.getDefault()).format(sharedAt),
    thumbnailUrl = thumbnailUrl,
)

/** Resolves [videoUuid] to a local video (inserting a row for the cloud copy) and opens the editor. */
internal fun CoroutineScope.openVideo(viewModel: ChatViewModel, navController: NavController, context: Context, videoUuid: String) {
    // Runs in the caller's scope because resolveLocalVideo suspends; a null result shows a toast,
    // otherwise the editor opens with the local row's id and file path.
    launch {
        val video = viewModel.resolveLocalVideo(videoUuid)
        if (video == null) {
            com.velnevo.video_analysis_tool.MyApplication.toast(context, "This video isn't available.")
        } else {
            navController.navigate(Screen.VideoEditor.createRoute(video.id, video.videoPath))
        }
    }
}

/**
 * Own messages align to the end on a primary-coloured bubble with white text, and others align to
 * the start on surfaceVariant; bubbles are capped at 280dp wide.
 */
@Composable
internal fun MessageBubble(
    message: ChatMessage,
    onOpenVideo: (String) -> Unit = {},
    onAcceptInvite: (String) -> Unit = {},
) {
    val mine = message.isFromMe
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        // The avatar appears only for other people's messages in team chats, where several senders
        // share one thread.
        if (!mine && message.isTeamChat) {
            CachedProfileAvatar(imagePath = message.senderAvatarKey, username = message.senderName, size = 28.dp)
            Spacer(Modifier.width(6.dp))
        }
        Column(
            Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(16.dp))
                .background(if (mine) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant)
                .padding(10.dp),
        ) {
            val color = if (mine) Color.White else MaterialTheme.colorScheme.onSurface
            if (!mine && message.senderName.isNotEmpty()) Text(message.senderName, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = color)
            when (val c = message.content) {
                is MessageContent.Text -> Text(c.text, color = color)
                is MessageContent.Video -> Column(Modifier.clickable { message.videoUuid?.let(onOpenVideo) }) {
                    ChatVideoThumbnail(message.videoUuid, c.thumbnailUrl.ifEmpty { null }, c.title, Modifier.size(200.dp, 120.dp))
                    Text(c.title.ifEmpty { "Video" }, color = color)
                }
                is MessageContent.Invite -> Column {
                    Text("Invitation to join ${c.teamName}", color = color, fontWeight = FontWeight.SemiBold)
                    // Only the recipient gets the button, and it hands the invite token to
                    // onAcceptInvite.
                    if (!mine) Button(onClick = { onAcceptInvite(c.token) }) { Text("View invite") }
                }
            }
            Text(message.timestamp, fontSize = 10.sp, color = color.copy(alpha = 0.7f))
        }
    }
}

/**
 * The invite icon appears only when canInvite is true; the text field grows to at most five lines
 * before scrolling.
 */
@Composable
internal fun MessageInputBar(
    value: String,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    onAttachVideo: () -> Unit,
    onInviteTeam: () -> Unit,
    onOpenSharedVideos: () -> Unit,
    canInvite: Boolean = false,
    isSending: Boolean = false,
) {
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onAttachVideo) { Icon(Icons.Default.VideoLibrary, "Share video") }
        if (canInvite) IconButton(onClick = onInviteTeam) { Icon(Icons.Default.Groups, "Invite to team") }
        OutlinedTextField(value, onValueChange, Modifier.weight(1f), placeholder = { Text("Message") }, maxLines = 5)
        // Disabled for blank or whitespace-only text and while a send is in progress, so a double
        // tap cannot start a second send.
        IconButton(onClick = onSend, enabled = value.isNotBlank() && !isSending) { Icon(Icons.AutoMirrored.Filled.Send, "Send") }
    }
}

@Composable
internal fun SharedVideoItem(video: SharedVideo, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        ChatVideoThumbnail(video.id, video.thumbnailUrl, video.title, Modifier.size(96.dp, 60.dp))
        Spacer(Modifier.width(12.dp))
        Column {
            Text(video.title, fontWeight = FontWeight.SemiBold)
            // Joins sharer and date with a middle dot, for example "You · Mar 4".
            Text("${video.sharedBy} · ${video.dateShared}", fontSize = 12.sp)
        }
    }
}

@Composable
internal fun VideoFilterChips(selected: VideoFilter, onSelect: (VideoFilter) -> Unit, otherName: String) {
    // The chips appear in a fixed order: all, mine, the other party's.
    val items = listOf(VideoFilter.ALL to "All", VideoFilter.SHARED_BY_ME to "Shared by me", VideoFilter.SHARED_BY_OTHER to "Shared by $otherName")
    val chip = VideoFilterChipItem(items, selected, onSelect)
    LazyRow(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(items.size) { with(chip) { Content(it) } }
    }
}

/**
 * A pill-shaped chip, because a 50 percent corner radius rounds the ends fully; it is also used by
 * MessagesFilterChipsRow in this package.
 */
@Composable
internal fun FilterChip(selected: Boolean, label: String, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(50))
            .background(if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
    ) { Text(label, color = if (selected) Color.White else MaterialTheme.colorScheme.onSurface, fontSize = 14.sp) }
}
