/*
 * A function object that ignores its argument and always returns null.
 */
package com.velnevo.video_analysis_tool.ui.teams

private object NullItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}
