/*
 * Gathers details for a stored video and hands them back through three caller-supplied Ref holders
 * rather than a return value: a thumbnail path, the frame rate with resolution, and the file size.
 * It suspends, so it must run inside a coroutine.
 */
package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.utils.ThumbnailUtils
import com.velnevo.video_analysis_tool.utils.VideoUtils
import java.io.File
import kotlin.jvm.internal.Ref

private suspend fun fillVideoDetails(
    storagePath: String,
    context: Context,
    selectedFramePath: Ref.ObjectRef<String>,
    videoFpsResolution: Ref.ObjectRef<Pair<Float, String>>,
    fileSizeKB: Ref.LongRef
) {
    // The thumbnail helper receives the path as given, while the later calls resolve it against
    // the app root directory first.
    val tb = ThumbnailUtils().generateVideoThumbnail(storagePath, context)
    // A missing thumbnail is stored as an empty string, never null.
    selectedFramePath.element = tb ?: ""
    var filePath = File(MyApplication.getRootDir(context), storagePath).absolutePath
    videoFpsResolution.element = VideoUtils().getVideoFrameRateAndResolution(filePath)
    filePath = File(MyApplication.getRootDir(context), storagePath).absolutePath
    fileSizeKB.element = com.velnevo.video_analysis_tool.utils.VideoUtils().getFileSize(filePath)
}
