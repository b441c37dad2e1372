/*
 * Builds an index-only key by passing the index and its option to key.
 */
package com.velnevo.video_analysis_tool.ui.settings

internal class SettingsOptionKeyFunction(
    private val key: (Int, String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
