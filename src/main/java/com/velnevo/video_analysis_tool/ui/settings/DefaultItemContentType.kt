package com.velnevo.video_analysis_tool.ui.settings

// Lazy list items have no content type by default.
public object DefaultItemContentType : Function1<Any?, Void?> {
    /**
     * Null for every item puts all rows in one content type for reuse.
     */
    public override operator fun invoke(it: Any?): Void? = null
}
