/*
 * Maps a list index to a content type by passing items[index] to the supplied per-item function.
 */
package com.velnevo.video_analysis_tool.ui.teams

internal class VideoItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
): Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
