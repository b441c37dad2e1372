/*
 * Turns a per-item key function into an index-based one that applies it to items[index].
 */
package com.velnevo.video_analysis_tool.ui.teams

private class ActivityItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
): Function1<Int, Any?> {
     override operator fun invoke(index: Int): Any? = key(items[index])
}
