package com.velnevo.video_analysis_tool.supabase

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

// Registry of in-flight uploads keyed by their idempotency key. Callers using the
// same key while an upload is still running share its Deferred instead of starting
// a second one.
internal class InFlightUploads<K, T>(private val scope: CoroutineScope) {

    private val running = ConcurrentHashMap<K, Deferred<T>>()
    /**
     * Serialises join with cancelAll, so no join can add an entry while cancelAll is emptying the
     * map.
     */
    private val lock = Any()

    // Hook invoked inside the critical section of cancelAll(), after every entry
    // was removed and cancelled.
    internal var whileCancelling: () -> Unit = {}

    // Joins the running task for [key], or starts [block] as a child of [scope]. The
    // Boolean is true exactly when this call created the Deferred.
    //
    // Idempotent across overlapping callers. Concurrent joins resolve to the single
    // winner's Deferred. Losers fall through with isStarter=false and never start a
    // duplicate upload.
    fun join(key: K, block: suspend () -> T): Pair<Deferred<T>, Boolean> = synchronized(lock) {
        var isStarter = false
        // A completed entry, even a failed or cancelled one, is replaced, so reusing a key later
        // starts a fresh upload.
        val deferred = running.compute(key) { _, existing ->
            if (existing != null && !existing.isCompleted) {
                existing
            } else {
                isStarter = true
                // Runs in [scope], not the caller's scope, so cancelling one caller's
                // await never cancels the upload itself.
                scope.async(start = CoroutineStart.LAZY) { block() }
            }
        }!!
        if (isStarter) {
            // Drop the entry once finished, unless a newer upload already replaced it.
            deferred.invokeOnCompletion {
                running.remove(key, deferred)
            }
            // Started only once the entry is mapped and the cleanup handler attached.
            deferred.start()
        }
        deferred to isStarter
    }

    // Cancels every in-flight upload and vacates the registry.
    fun cancelAll() {
        synchronized(lock) {
            // ConcurrentHashMap key views tolerate removal during iteration without throwing.
            for (key in running.keys) {
                running.remove(key)?.cancel()
            }
            whileCancelling()
        }
    }
}
