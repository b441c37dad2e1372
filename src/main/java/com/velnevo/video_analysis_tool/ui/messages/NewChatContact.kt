/*
 * Holds a chat contact's id, name, subtitle and avatar storage key.
 */
package com.velnevo.video_analysis_tool.ui.messages

data class NewChatContact(
    val id: String,
    val name: String,
    val subtitle: String,
    val avatarStorageKey: String = ""
)
