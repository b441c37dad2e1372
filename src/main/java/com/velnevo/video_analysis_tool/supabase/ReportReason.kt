package com.velnevo.video_analysis_tool.supabase

/**
 * Reasons a user can be reported for. [defaultsToBlocking] marks the reasons that
 * default to also blocking the person.
 */
enum class ReportReason(val wire: String, val title: String, val defaultsToBlocking: Boolean) {
    /**
     * wire is a separate field from the constant name, so renaming an entry leaves that string
     * unchanged.
     */
    HARASSMENT("HARASSMENT", "Harassment or bullying", defaultsToBlocking = true),
    SPAM("SPAM", "Spam", defaultsToBlocking = false),
    INAPPROPRIATE("INAPPROPRIATE", "Inappropriate content", defaultsToBlocking = false),
    IMPERSONATION("IMPERSONATION", "Impersonation", defaultsToBlocking = true),
    CHILD_SAFETY("CHILD_SAFETY", "Child safety concern", defaultsToBlocking = true),
    OTHER("OTHER", "Something else", defaultsToBlocking = false),
}
