package com.velnevo.video_analysis_tool.ui.messages

// Maps a lazy list index to the key of the item at that index.
internal class ChatVideoPickerSheetItemsKey<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
    /**
     * The index must be within items; otherwise the lookup throws.
     */
    override operator fun invoke(index: Int): Any? = key(items[index])
}
