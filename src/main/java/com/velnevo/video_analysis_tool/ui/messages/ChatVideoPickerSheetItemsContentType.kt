/*
 * Turns a per-item content-type function into an index-based one by reading items[index].
 */
package com.velnevo.video_analysis_tool.ui.messages

internal class ChatVideoPickerSheetItemsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
