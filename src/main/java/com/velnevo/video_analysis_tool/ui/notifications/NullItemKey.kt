/*
 * Key function that returns null for every item, whatever its value.
 */
package com.velnevo.video_analysis_tool.ui.notifications

object NullItemKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
