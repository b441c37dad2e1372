/*
 * Ignores its argument and always returns null, whatever value is passed.
 */
package com.velnevo.video_analysis_tool.ui.messages

object ChatVideoPickerSheetItemsDefault : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
