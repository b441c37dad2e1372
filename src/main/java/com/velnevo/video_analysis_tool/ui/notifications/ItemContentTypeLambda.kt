/*
 * Turns a per-item content-type function into an index-based one over a fixed list; an
 * out-of-range index throws.
 */
package com.velnevo.video_analysis_tool.ui.notifications

class ItemContentTypeLambda(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
