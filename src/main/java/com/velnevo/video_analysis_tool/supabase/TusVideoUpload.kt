package com.velnevo.video_analysis_tool.supabase

import io.tus.java.client.ProtocolException
import io.tus.java.client.TusURLStore
import io.tus.java.client.TusUpload
import java.io.File
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Resumable TUS upload for large videos to a Supabase storage bucket.
 *
 * Resumability: the upload URL returned by the server is persisted under a
 * fingerprint (bucket + path + file length/mtime) in [urlStore], so a failed
 * upload resumes at the next unacknowledged byte instead of re-uploading the
 * whole file. The fingerprint is removed on completion, or when the server
 * reports the upload URL as gone.
 */
class TusVideoUpload(
    private val endpoint: URL,
    private val apiKey: String,
    /** Returns a current JWT, or null to fall back to the project anon key. */
    private val accessToken: suspend (forceRefresh: Boolean) -> String?,
    private val urlStore: TusURLStore,
    private val retryDelaysMs: List<Long> = DEFAULT_RETRY_DELAYS_MS,
    /**
     * Max octets per PATCH — the per-request protocol payload ceiling, NOT the
     * stream buffer (see WRITE_SIZE). Declared upfront rather than probed.
     */
    private val requestPayloadSize: Int = SUPABASE_CHUNK_SIZE,
    /**
     * Socket read timeout for each PATCH (idle gap during a chunk, not the whole
     * upload).
     */
    private val readTimeoutMs: Int = 60_000,
) {
    sealed interface Result {
        data object Uploaded : Result
        /** Upload creation returned 409: an object already exists at this path. */
        data object AlreadyExists : Result
        data class Failed(val error: Exception) : Result
    }

    /**
     * Uploads [file] to [objectPath] in [bucket], retrying with the backoff
     * rounds in [retryDelaysMs] (empty list = no attempt at all).
     *
     * Resume is offset-based: each attempt locates the server's current offset
     * and continues from it rather than restarting, and a 409 on upload
     * creation is reported as already-exists rather than retried.
     */
    suspend fun upload(
        file: File,
        bucket: String,
        objectPath: String,
        contentType: String,
        upsert: Boolean = false,
        onProgress: (uploaded: Long, total: Long) -> Unit = { _, _ -> },
    ): Result = withContext(Dispatchers.IO) {
        val client = TimeoutTusClient(readTimeoutMs)
        client.setUploadCreationURL(endpoint)
        client.enableResuming(urlStore)
        client.enableRemoveFingerprintOnSuccess()

        // Bucket+path+size+mtime: stable across the retries of one file, so a
        // resume finds its URL; a different file at the same path fingerprints
        // differently and never resumes the wrong upload.
        val fingerprint = "$bucket/$objectPath:${file.length()}:${file.lastModified()}"

        // Only returned as-is when retryDelaysMs is empty; any executed round overwrites it or
        // returns earlier.
        var lastError: Exception = IOException("upload never attempted")
        var forceAuthRefresh = false
        for (delay in retryDelaysMs) {
            // A zero delay, like the first default round, skips the suspension entirely;
            // cancellation is still checked before each round's network work.
            if (delay > 0) delay(delay)
            ensureActive()

            // forceAuthRefresh reflects only the previous round's outcome, so a 401/403 triggers
            // exactly one forced refresh per failure. A null JWT sends the anon key as the bearer
            // token.
            val jwt = accessToken(forceAuthRefresh)
            client.setHeaders(
                mapOf(
                    "Authorization" to "Bearer ${jwt ?: apiKey}",
                    "apikey" to apiKey,
                    "x-upsert" to upsert.toString(),
                ),
            )

            try {
                // A fresh stream per round, because the failed round's stream was closed when its
                // use block exited.
                SeekableFileStream(file).use { stream ->
                    val upload = TusUpload()
                    upload.size = file.length()
                    upload.fingerprint = fingerprint
                    upload.inputStream = stream
                    upload.metadata = mapOf(
                        "bucketName" to bucket,
                        "objectName" to objectPath,
                        "contentType" to contentType,
                        "cacheControl" to "3600",
                    )

                    val uploader = client.resumeOrCreateUpload(upload)
                    // WRITE_SIZE is the input-stream read buffer; requestPayloadSize
                    // is the per-PATCH payload ceiling (declared, not probed).
                    uploader.chunkSize = WRITE_SIZE
                    uploader.requestPayloadSize = requestPayloadSize
                    // Reported before the first chunk so a resumed upload shows its recovered
                    // offset rather than zero.
                    onProgress(uploader.offset, upload.size)
                    // uploadChunk returns -1 once the whole file is sent. Checking cancellation
                    // between chunks lets a cancelled coroutine stop between PATCH requests
                    // instead of after the full upload.
                    while (uploader.uploadChunk() > -1) {
                        ensureActive()
                        onProgress(uploader.offset, upload.size)
                    }
                    // false leaves the stream open because the surrounding use block closes it on
                    // success and on every exception alike.
                    uploader.finish(false)
                }
                return@withContext Result.Uploaded
            } catch (e: ProtocolException) {
                // responseCode can itself throw, and causingConnection may be null; either way
                // status stays null, which skips the 4xx exit and lands in the retryable else
                // branch.
                val status = runCatching { e.causingConnection?.responseCode }.getOrNull()
                // Upload-creation 409 carries no resume URL: the object already
                // exists at this path. Resuming (409 on PATCH) is not this case.
                if (status == 409 && (e.message ?: "").contains("creating upload")) {
                    return@withContext Result.AlreadyExists
                }
                when {
                    // Stale token: ask for a refreshed JWT on the next attempt.
                    status == 401 || status == 403 -> forceAuthRefresh = true
                    // URL gone: drop the stored fingerprint so the next attempt
                    // starts fresh instead of retrying the same dead URL.
                    status == 404 || status == 410 -> {
                        urlStore.remove(fingerprint)
                        forceAuthRefresh = false
                    }
                    // Other 4xx client errors won't fix themselves on retry.
                    // 409 here is a resume conflict: the next attempt re-syncs
                    // the offset and resumes from it — retryable.
                    // 423 Locked / 429 Too Many Requests are retryable.
                    status != null && status != 409 && status != 423 && status != 429 && status < 500 ->
                        return@withContext Result.Failed(e)
                    else -> forceAuthRefresh = false
                }
                lastError = e
            } catch (e: IOException) {
                // Not rethrown, so an IOException on the final round also ends in Failed rather
                // than propagating.
                lastError = e // network down / reset — the next round resumes via TUS
                forceAuthRefresh = false
            }
        }
        // Every round failed with a retryable error; the most recent one is reported.
        return@withContext Result.Failed(lastError)
    }

    companion object {
        /** Default per-request payload ceiling: 6 MB. */
        const val SUPABASE_CHUNK_SIZE = 6 * 1024 * 1024

        /**
         * 256 KB read buffer for the upload input stream, not the payload
         * ceiling; see [requestPayloadSize] for the per-request payload limit.
         */
        private const val WRITE_SIZE = 256 * 1024

        /** Immediate attempt, then backoff rounds growing out to 60 s. */
        val DEFAULT_RETRY_DELAYS_MS = listOf(
            0L, 1_000L, 3_000L, 5_000L, 10_000L, 20_000L, 30_000L, 60_000L,
        )
    }
}
