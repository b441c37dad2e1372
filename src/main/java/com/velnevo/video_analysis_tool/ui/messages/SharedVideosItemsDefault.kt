/*
 * Always returns null for any argument, including null itself.
 */
package com.velnevo.video_analysis_tool.ui.messages

object SharedVideosItemsDefault : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
