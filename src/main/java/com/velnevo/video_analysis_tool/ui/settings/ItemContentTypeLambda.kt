/*
 * Turns an item-to-content-type function into an index lookup over the captured items list.
 */
package com.velnevo.video_analysis_tool.ui.settings

class ItemContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
