/*
 * Describes one collection by its id, title, thumbnail path and count.
 */
package com.velnevo.video_analysis_tool.ui.collections

data class CollectionItem(
    val id: String,
    val title: String,
    val thumbnailPath: String,
    val count: Int
)
