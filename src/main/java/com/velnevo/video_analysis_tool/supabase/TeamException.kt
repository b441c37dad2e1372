/*
 * Defines a closed set of team errors, each a singleton whose user-facing text is its Exception
 * message.
 */
package com.velnevo.video_analysis_tool.supabase

sealed class TeamException(message: String) : Exception(message) {
    object NotAuthenticated : TeamException("You must be signed in to use teams.")
    object EmptyName : TeamException("Team name is required.")
    object EmptyCode : TeamException("Enter a team code.")
    object InvalidCode : TeamException("Team codes are 4–24 characters: letters, numbers, and dashes.")
}
