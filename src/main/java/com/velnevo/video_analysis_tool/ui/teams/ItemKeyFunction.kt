/*
 * Maps a list index to the key that the given function produces for that member.
 */
package com.velnevo.video_analysis_tool.ui.teams

import com.velnevo.video_analysis_tool.supabase.TeamMember

private class ItemKeyFunction(
    private val key: ((TeamMember) -> Any),
    private val items: List<TeamMember>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
