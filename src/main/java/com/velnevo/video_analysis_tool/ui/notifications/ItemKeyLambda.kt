/*
 * Turns a per-item key function into an index-based one; an out-of-range index throws.
 */
package com.velnevo.video_analysis_tool.ui.notifications

class ItemKeyLambda(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = key(items[i])
}
