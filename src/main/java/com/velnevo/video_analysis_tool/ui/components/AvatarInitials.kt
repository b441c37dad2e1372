package com.velnevo.video_analysis_tool.ui.components

/** The first letters of the first two words of [name], upper-cased; "?" for a blank name. */
fun avatarInitials(name: String): String {
    val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return "?"
    return words.take(2).joinToString("") { it.first().uppercase() }
}
