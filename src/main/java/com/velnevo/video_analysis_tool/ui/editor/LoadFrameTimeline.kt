package com.velnevo.video_analysis_tool.ui.editor

import com.velnevo.video_analysis_tool.utils.DamagedRecording
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Builds the frame-accurate timeline for an edit-session file.
 * If the recording is damaged, the timeline is cut off at the playable
 * length reported by [DamagedRecording.inspect].
 *
 * File I/O off the main thread.
 */
suspend fun loadFrameTimeline(file: File): FrameTimeline? = withContext(Dispatchers.IO) {
    val path = file.absolutePath
    // When inspect returns null, no playable length is passed, so only a damaged recording gets
    // its timeline cut off.
    val damage = DamagedRecording.inspect(file)
    FrameTimeline.load(path, damage?.playableUs)
}
