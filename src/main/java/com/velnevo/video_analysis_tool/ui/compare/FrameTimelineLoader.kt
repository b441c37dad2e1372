package com.velnevo.video_analysis_tool.ui.compare

import android.content.Context

import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.database.Video
import com.velnevo.video_analysis_tool.ui.editor.FrameTimeline
import com.velnevo.video_analysis_tool.utils.DamagedRecording

/**
 * Builds a [FrameTimeline] for a downloaded video, clamping the timeline to a damaged
 * recording's playable span. Returns null when the file is missing.
 */
internal fun loadFrameTimeline(appContext: Context, video: Video): FrameTimeline? {
    val rootDir = MyApplication.getRootDir(appContext)
    val file = java.io.File(rootDir, video.videoPath)
    // A missing file yields null instead of a timeline.
    if (!file.exists()) return null
    val damaged = DamagedRecording.inspect(file)
    // Only a damaged recording supplies a playable span for clamping; otherwise null is passed.
    return FrameTimeline.load(file.absolutePath, damaged?.playableUs)
}
