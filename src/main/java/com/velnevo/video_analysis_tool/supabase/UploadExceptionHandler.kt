/*
 * A single shared coroutine exception handler that logs uncaught failures from coroutines it is
 * installed in, with the stack trace, through Sentry's logcat adapter under the StorageRepository
 * tag.
 */
package com.velnevo.video_analysis_tool.supabase

import io.sentry.android.core.SentryLogcatAdapter

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

internal object UploadExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        SentryLogcatAdapter.e("StorageRepository", "Upload coroutine failed", exception)
    }
}
