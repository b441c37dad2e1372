/*
 * Provides small stateless building blocks for the team screens: headers, form fields, chips, an
 * image picker and feed rows, each taking its values and callbacks from the caller. A run of
 * one-line wrappers forwards icons, dialog titles and button labels to
 * TeamSettingsScreenSingletons under plain function names. copyUriToCache turns a picked content
 * Uri into a file in the app cache. That file's path is the kind of local path TeamImagePicker
 * shows in preference to the stored image.
 */
package com.velnevo.video_analysis_tool.ui.teams

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.velnevo.video_analysis_tool.supabase.ConversationSharedVideoData
import com.velnevo.video_analysis_tool.supabase.TeamActivityItem
import com.velnevo.video_analysis_tool.supabase.TeamRole
import com.velnevo.video_analysis_tool.ui.AppTheme
import com.velnevo.video_analysis_tool.ui.components.CachedProfileAvatar
import com.velnevo.video_analysis_tool.ui.messages.ChatVideoThumbnail
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

// Pieces shared by the team screens.

@Composable
internal fun TeamScreenHeader(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { TeamMemberDetailScreenSingletons.backIcon() }
        // weight(1f) gives the title all leftover width, which pushes the actions slot to the
        // row's right end.
        Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // actions runs in RowScope, so callers can place icon buttons or a dropdown there.
        actions()
    }
}

/**
 * The title is drawn in the surface text colour at 70% alpha, so it reads as secondary to the
 * content below it.
 */
@Composable
internal fun TeamSectionHeader(title: String) =
    Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))

/**
 * A full-width single-line outlined field. Capitalization defaults to Sentences, and callers pass
 * another KeyboardCapitalization to change what the keyboard suggests.
 */
@Composable
internal fun TeamTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
    keyboardCapitalization: KeyboardCapitalization = KeyboardCapitalization.Sentences,
) = OutlinedTextField(
    value, onValueChange, Modifier.fillMaxWidth(), enabled = enabled, label = { Text(label) }, singleLine = true,
    keyboardOptions = KeyboardOptions(capitalization = keyboardCapitalization),
)

/**
 * The code is shown large and monospaced. An empty code shows a dash, so the box never renders
 * blank.
 */
@Composable
internal fun TeamCodeBox(code: String) {
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant).padding(14.dp),
        contentAlignment = Alignment.Center,
    ) { Text(code.ifEmpty { "—" }, fontSize = 24.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold) }
}

/**
 * RoundedCornerShape(50) rounds each corner by half the height, which makes a pill shape over the
 * primary colour at 15% alpha.
 */
@Composable
internal fun TeamRoleChip(role: TeamRole) {
    Box(Modifier.clip(RoundedCornerShape(50)).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)).padding(horizontal = 10.dp, vertical = 4.dp)) {
        Text(role.displayName, fontSize = 12.sp, color = MaterialTheme.colorScheme.primary)
    }
}

/** The picked local image, else the stored one, with pick and remove actions. */
@Composable
internal fun TeamImagePicker(localImagePath: String?, existingImagePath: String?, onPick: () -> Unit, onRemove: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Tapping the thumbnail box does the same as Choose image.
        Box(Modifier.size(72.dp).clip(RoundedCornerShape(12.dp)).background(AppTheme.colors.dropdownBackground).clickable(onClick = onPick)) {
            // A local path wins over the stored one. It is wrapped in File so Coil loads it from
            // disk, while the stored path is passed as is. With neither, the box stays empty and
            // only its background shows.
            val model: Any? = localImagePath?.let { File(it) } ?: existingImagePath
            if (model != null) AsyncImage(model = model, contentDescription = "Team image", contentScale = ContentScale.Crop, modifier = Modifier.size(72.dp))
        }
        Spacer(Modifier.width(12.dp))
        TextButton(onClick = onPick) { Text("Choose image") }
        // Remove is offered only when there is an image to remove, local or stored.
        if (localImagePath != null || existingImagePath != null) TextButton(onClick = onRemove) { Text("Remove") }
    }
}

@Composable
internal fun NotificationsToggleRow(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Team chat notifications", Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Each wrapper hands off to TeamSettingsScreenSingletons. The RowScope ones pass their receiver
 * on, so the labels can sit inside a button's row content.
 */
@Composable internal fun LeaveIcon() = TeamSettingsScreenSingletons.leaveIcon()
@Composable internal fun RowScope.SaveCodeButtonText() = TeamSettingsScreenSingletons.saveCodeLabel(this)
@Composable internal fun RowScope.CancelButtonText() = TeamSettingsScreenSingletons.cancelCodeEditLabel(this)
@Composable internal fun RowScope.EditCodeButtonText() = TeamSettingsScreenSingletons.editCodeLabel(this)
@Composable internal fun RowScope.RegenerateCodeButtonText() = TeamSettingsScreenSingletons.regenerateCodeLabel(this)
@Composable internal fun RowScope.DeleteConfirmButtonText() = TeamSettingsScreenSingletons.deleteConfirmLabel(this)
@Composable internal fun RowScope.DeleteCancelButtonText() = TeamSettingsScreenSingletons.deleteCancelLabel(this)
@Composable internal fun DeleteDialogTitle() = TeamSettingsScreenSingletons.deleteDialogTitle()
@Composable internal fun DeleteDialogText() = TeamSettingsScreenSingletons.deleteDialogText()
@Composable internal fun RowScope.LeaveConfirmButtonText() = TeamSettingsScreenSingletons.leaveConfirmLabel(this)
@Composable internal fun RowScope.LeaveCancelButtonText() = TeamSettingsScreenSingletons.leaveCancelLabel(this)
@Composable internal fun LeaveDialogTitle() = TeamSettingsScreenSingletons.leaveDialogTitle()
@Composable internal fun LeaveDialogText() = TeamSettingsScreenSingletons.leaveDialogText()

/** Copies a picked image into the cache dir and returns its path, or null when it can't be read. */
internal fun copyUriToCache(context: Context, uri: Uri): String? = try {
    // openInputStream may return null, in which case the let body is skipped and the function
    // returns null. Both use blocks close their stream even if the copy throws.
    context.contentResolver.openInputStream(uri)?.use { input ->
        val file = File(context.cacheDir, "team_image_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { input.copyTo(it) }
        file.absolutePath
    }
} catch (e: Exception) {
    // Any exception while opening, reading or writing ends here as null rather than reaching the
    // caller.
    null
}

/** One team feed entry: who did what, when. */
@Composable
internal fun ActivityRow(entry: TeamActivityItem) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        CachedProfileAvatar(imagePath = entry.actorPicture.orEmpty(), username = entry.actorName, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        Column {
            // The summary follows the actor's name on one line, so a summary such as "joined the
            // team" reads as a sentence after the name.
            Text("${entry.actorName} ${entry.summary}")
            // A SimpleDateFormat is made per row in the device locale. It shows the abbreviated
            // month, the day, and 12-hour time with AM/PM, with no year.
            Text(SimpleDateFormat("MMM d, h:mm a", Locale.getDefault()).format(entry.occurredAt), fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
        }
    }
}

@Composable
internal fun VideoRow(item: ConversationSharedVideoData, sharerName: String, onClick: () -> Unit) {
    // clickable comes before padding, so the whole row, padding included, responds to taps.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        ChatVideoThumbnail(item.videoUuid, item.thumbnailUrl, item.videoTitle, Modifier.size(96.dp, 60.dp))
        Spacer(Modifier.width(12.dp))
        Column {
            // A missing title shows as "Video".
            Text(item.videoTitle ?: "Video", fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(2.dp))
            Text("Shared by $sharerName", fontSize = 12.sp)
        }
    }
}
