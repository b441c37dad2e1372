/*
 * Turns an item-to-key function into an index lookup over items; bad indexes throw.
 */
package com.velnevo.video_analysis_tool.ui.settings

class ItemKeyLambda(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items.get(index))
    }
}
