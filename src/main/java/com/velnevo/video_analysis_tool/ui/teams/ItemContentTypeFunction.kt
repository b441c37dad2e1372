/*
 * Turns a per-member content-type function into a lookup by list index; an out-of-range index
 * throws.
 */
package com.velnevo.video_analysis_tool.ui.teams

import com.velnevo.video_analysis_tool.supabase.TeamMember

private class ItemContentTypeFunction(
    private val contentType: ((TeamMember) -> Any?),
    private val items: List<TeamMember>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
