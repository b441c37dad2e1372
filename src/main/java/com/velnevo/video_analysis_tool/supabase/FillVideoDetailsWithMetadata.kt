package com.velnevo.video_analysis_tool.supabase

import android.content.Context
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.utils.ThumbnailUtils
import com.velnevo.video_analysis_tool.utils.VideoUtils
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Collects a video's thumbnail path, frame rate with resolution, and file size, writing each into
 * the caller's Ref holders instead of returning them. The steps run in order and suspend, so the
 * holders are filled only after the call completes inside a coroutine.
 */
private suspend fun fillVideoDetailsWithMetadata(
    filePath: String,
    context: Context,
    thumbnailPath: Ref.ObjectRef<String>,
    videoInfo: Ref.ObjectRef<Pair<Float, String>>,
    fileSize: Ref.LongRef
) {
    val tb = ThumbnailUtils().generateVideoThumbnail(filePath, context)
    // A null thumbnail result becomes an empty string.
    thumbnailPath.element = tb ?: ""
    // Metadata and size are read from the absolute path under the app root, not the raw filePath.
    var mfilePath = File(MyApplication.getRootDir(context), filePath).absolutePath
    videoInfo.element = VideoUtils().getVideoFrameRateAndResolution(mfilePath)
    mfilePath = File(MyApplication.getRootDir(context), filePath).absolutePath
    fileSize.element = com.velnevo.video_analysis_tool.utils.VideoUtils().getFileSize(mfilePath)
}
