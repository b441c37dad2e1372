/*
 * Marks whether a ConversationItem is a team or a direct conversation.
 */
package com.velnevo.video_analysis_tool.ui.messages

enum class ConversationType {
    TEAM,
    DIRECT,
}
