/*
 * Records one pending user's first sign-in and first created video in a shared key-value store,
 * and reports an activation once that video is seen again within 24 hours of the sign-in. The
 * calls are meant to run in order. markAuthSuccess starts the pending state, markVideoCreated
 * fixes the first video, and activationCandidate builds the emission. markActivationResolved then
 * writes a per-user emitted marker and clears the pending state. Every public method is
 * synchronized on the tracker, and once a user's marker exists all of them ignore that user.
 */
package com.velnevo.video_analysis_tool.services

import java.util.Locale

class ActivationTracker(private val store: ActivationStateStore) {
    data class ActivationEmission(
        val firstAuthAtMillis: Long,
        val firstVideoSource: String?,
        val definitionVersion: Int
    )

    private object Keys {
        const val pendingUserId = "analytics.activation.pending.user_id"
        const val firstAuthAt = "analytics.activation.pending.first_auth_at"
        const val firstVideoCreatedAt = "analytics.activation.pending.first_video_created_at"
        const val firstVideoCreatedId = "analytics.activation.pending.first_video_created_id"
        const val firstVideoCreatedSource = "analytics.activation.pending.first_video_created_source"
    }

    companion object {
        /**
         * 86,400,000 ms, one day.
         */
        private const val activationWindowMillis = 24L * 60L * 60L * 1000L
        /**
         * Part of the emitted key, so raising it makes earlier markers no longer count.
         */
        const val definitionVersion = 2
    }

    @Synchronized
    fun markAuthSuccess(userId: String, atMillis: Long = System.currentTimeMillis()) {
        if (store.getLongOrNull(emittedKey(userId)) != null) {
            clearPendingStateLocked()
            return
        }

        val existingUserId = store.getString(Keys.pendingUserId)
        // A different user replaces the whole pending state, while the same user keeps the first
        // auth time because it is only written when absent.
        if (existingUserId != userId) {
            clearPendingStateLocked()
            store.putString(Keys.pendingUserId, userId)
        }
        if (store.getLongOrNull(Keys.firstAuthAt) == null) {
            store.putLong(Keys.firstAuthAt, atMillis)
        }
    }

    @Synchronized
    fun markVideoCreated(
        userId: String,
        videoId: String,
        source: String,
        atMillis: Long = System.currentTimeMillis()
    ) {
        if (store.getLongOrNull(emittedKey(userId)) != null) {
            return
        }

        val pendingUserId = store.getString(Keys.pendingUserId)
        if (pendingUserId != userId) {
            return
        }

        // Only the first video per pending user is kept; later calls leave its id and source
        // unchanged.
        if (store.getLongOrNull(Keys.firstVideoCreatedAt) == null) {
            store.putLong(Keys.firstVideoCreatedAt, atMillis)
            store.putString(Keys.firstVideoCreatedId, videoId)
            store.putString(Keys.firstVideoCreatedSource, source)
        }
    }

    @Synchronized
    fun activationCandidate(
        userId: String,
        videoId: String,
        atMillis: Long = System.currentTimeMillis()
    ): ActivationEmission? {
        if (store.getLongOrNull(emittedKey(userId)) != null) {
            return null
        }
        val pendingUserId = store.getString(Keys.pendingUserId)
        if (pendingUserId != userId) {
            return null
        }

        val firstAuthAt = store.getLongOrNull(Keys.firstAuthAt) ?: return null
        // Read only to require that a first video exists; the window is measured from the first
        // auth, so auth at 0 and a check at 86,400,001 is rejected.
        val firstVideoAt = store.getLongOrNull(Keys.firstVideoCreatedAt) ?: return null
        if (atMillis - firstAuthAt > activationWindowMillis) {
            return null
        }

        val firstVideoId = store.getString(Keys.firstVideoCreatedId) ?: return null
        if (firstVideoId != videoId) {
            return null
        }

        val firstVideoSource = store.getString(Keys.firstVideoCreatedSource)
        return ActivationEmission(
            firstAuthAtMillis = firstAuthAt,
            firstVideoSource = firstVideoSource,
            definitionVersion = definitionVersion
        )
    }

    @Synchronized
    fun markActivationResolved(
        userId: String,
        videoId: String,
        atMillis: Long = System.currentTimeMillis()
    ) {
        if (store.getLongOrNull(emittedKey(userId)) != null) {
            return
        }
        val pendingUserId = store.getString(Keys.pendingUserId)
        if (pendingUserId != userId) {
            return
        }

        // Neither the window nor the auth time is checked here, only the user and the first video
        // id.
        val firstVideoId = store.getString(Keys.firstVideoCreatedId)
        if (firstVideoId != videoId) {
            return
        }

        store.putLong(emittedKey(userId), atMillis)
        clearPendingStateLocked()
    }

    @Synchronized
    fun resetPendingState() {
        clearPendingStateLocked()
    }

    private fun emittedKey(userId: String): String {
        // For example, user "ABC" gives "analytics.activation.emitted.v2.abc", so ids that differ
        // only in case share one marker.
        return "analytics.activation.emitted.v${definitionVersion}.${userId.lowercase(Locale.US)}"
    }

    /**
     * Callers already hold the tracker's lock, and all five pending keys are removed together so
     * no partial state survives.
     */
    private fun clearPendingStateLocked() {
        store.remove(Keys.pendingUserId)
        store.remove(Keys.firstAuthAt)
        store.remove(Keys.firstVideoCreatedAt)
        store.remove(Keys.firstVideoCreatedId)
        store.remove(Keys.firstVideoCreatedSource)
    }
}
