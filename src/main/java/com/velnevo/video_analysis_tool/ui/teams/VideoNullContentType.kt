/*
 * A content-type function whose result is null for every item, whatever it holds.
 */
package com.velnevo.video_analysis_tool.ui.teams

private object VideoNullContentType:  Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?) = null
}
