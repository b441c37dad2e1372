/*
 * Three constants for filtering videos: all, shared by me, or shared by others.
 */
package com.velnevo.video_analysis_tool.ui.messages

enum class VideoFilter {
    ALL, SHARED_BY_ME, SHARED_BY_OTHER
}
