/*
 * Three plain filter choices for messages, carrying no data or logic of their own.
 */
package com.velnevo.video_analysis_tool.ui.messages

enum class MessageFilter {
    ALL,
    TEAMS,
    DIRECT
}
