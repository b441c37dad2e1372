package com.velnevo.video_analysis_tool.ui.settings

// All items share the default (null) content type; the lookup keeps the index bounds check.
internal class SettingsOptionContentTypeFunction(
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        // Null puts every option in one shared content-type group.
        return null
    }
}
