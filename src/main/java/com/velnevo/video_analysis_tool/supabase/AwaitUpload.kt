package com.velnevo.video_analysis_tool.supabase

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred

private suspend fun awaitUpload(upload: Deferred<Pair<Boolean, Exception?>>, onComplete: ((Boolean, Exception?) -> Unit)?) {
    // A cancelled upload is reported as a failure instead of being rethrown.
    val uploadResult = try {
        upload.await()
    } catch (e: CancellationException) {
        false to e
    }

    // Reached only on a result or cancellation; other exceptions from await propagate and skip the
    // callback.
    onComplete?.invoke(uploadResult.first, uploadResult.second)
}
