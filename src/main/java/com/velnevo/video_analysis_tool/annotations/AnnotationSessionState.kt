package com.velnevo.video_analysis_tool.annotations

/**
 * Pure, unit-testable state machine for the annotation load/merge/persist lifecycle of one
 * video. Every ordering and data-loss rule lives here.
 *
 * A "session" is one video's annotation lifetime. Switching videos starts a new session: load
 * results captured for the old video (by generation) are dropped, and the old video's final
 * write is returned so it can persist in the background. Clears are recorded as deletion
 * tombstones, so they survive videoUuid adoption and cloud reconciliation.
 *
 * The dirty/persisted equality check is value equality: edits published after a write was
 * captured make dirty stay true — never a false "clean" that drops the newer shapes.
 */
class AnnotationSessionState {
    var videoId: Int = 0
        private set
    var videoUuid: String? = null
        private set
    var shapes: List<AnnotationShapeV2> = emptyList()
        private set
    var localLoadState: AnnotationLoadState = AnnotationLoadState.NOT_LOADED
        private set
    var cloudLoadState: AnnotationLoadState = AnnotationLoadState.NOT_LOADED
        private set
    var isDirty: Boolean = false
        private set

    private var generation: Int = 0

    /** Current session generation; load callbacks carry it so results for old videos are dropped. */
    val session: Int get() = generation

    /** True when [session] belongs to the video currently displayed. */
    fun isCurrent(session: Int): Boolean = session == generation

    // ID-keyed deletion tombstones: a shape the user cleared/deleted must not be resurrected by
    // any later merge (videoUuid adoption, cloud reconcile, recovered buffer).
    private val deletedIds = mutableSetOf<String>()

    /**
     * Starts a session for [videoId]. Returns the OLD session's pending write (if dirty) so the
     * caller can persist it in the background; the new session starts shapes-empty at
     * NOT_LOADED. The old write's videoUuid is captured here, synchronously.
     */
    fun beginSession(videoId: Int): AnnotationWrite? {
        // Captured before the reset below, so the old write carries the old videoId, uuid and
        // shapes.
        val previousWrite = pendingWrite()
        generation += 1
        this.videoId = videoId
        shapes = emptyList()
        videoUuid = null
        localLoadState = AnnotationLoadState.NOT_LOADED
        cloudLoadState = AnnotationLoadState.NOT_LOADED
        isDirty = false
        // Tombstones are per video; keeping them would filter the new video's loaded shapes.
        deletedIds.clear()
        return previousWrite
    }

    /**
     * Local-store load resolved. [held] = rows stored for the video; null = the read failed.
     * Returns the merged list when state actually changed (caller publishes it), else null.
     */
    fun onLocalLoadResult(session: Int, held: List<AnnotationShapeV2>?): List<AnnotationShapeV2>? {
        if (!isCurrent(session)) return null
        if (held == null) {
            localLoadState = AnnotationLoadState.FAILED
            return null
        }
        localLoadState = AnnotationLoadState.LOADED
        // An empty store changes nothing and leaves dirty untouched.
        if (held.isEmpty()) return null
        val adopted = adoptFromStore(held)
        if (adopted == shapes) return null
        shapes = adopted
        isDirty = true // adopted shapes must persist under the current videoUuid
        return adopted
    }

    /**
     * Cloud load resolved. [uuid] = the video's server uuid. [cloud] null = fetch failed.
     * Returns the merged list when state changed. Tombstones apply to both stores.
     */
    fun onCloudLoadResult(session: Int, uuid: String, cloud: List<AnnotationShapeV2>?): List<AnnotationShapeV2>? {
        if (!isCurrent(session)) return null
        if (cloud == null) {
            cloudLoadState = AnnotationLoadState.FAILED
            return null
        }
        cloudLoadState = AnnotationLoadState.LOADED
        // Stored only on success; pendingWrite still ignores it until cloudLoadState is LOADED.
        videoUuid = uuid
        val adopted = adoptFromStore(cloud)
        // Unlike local and recovered loads, dirty is left as it was, so cloud-merged shapes alone
        // trigger no write.
        if (adopted == shapes) return null
        shapes = adopted
        return adopted
    }

    /**
     * A previous session's buffered shapes recovered while this session loads. Merged (not
     * clobbered) and persisted under whatever uuid the current session holds.
     * Returns the merged list when state changed.
     */
    fun onUnpersistedRecovered(session: Int, buffered: List<AnnotationShapeV2>): List<AnnotationShapeV2>? {
        if (!isCurrent(session)) return null
        if (buffered.isEmpty()) return null
        val adopted = adoptFromStore(buffered) // buffer may be stale; cleared deletions stay dead
        if (adopted == shapes) return null
        shapes = adopted
        isDirty = true
        return adopted
    }

    /** The user edited the annotation set: record deletion tombstones, adopt the set, mark dirty. */
    fun onEdited(newShapes: List<AnnotationShapeV2>) {
        val currentIds = newShapes.mapTo(HashSet()) { it.id }
        // Deleted = had before, missing now. A re-added id (undo) drops its tombstone, since the
        // user's current set is authoritative.
        shapes.forEach { if (it.id !in currentIds) deletedIds.add(it.id) }
        deletedIds.removeAll(currentIds)
        shapes = newShapes
        isDirty = true
    }

    /** Merges stored rows into the current shapes, dropping deleted ids first ("stored" wins). */
    private fun adoptFromStore(incoming: List<AnnotationShapeV2>): List<AnnotationShapeV2> {
        val stored = if (deletedIds.isEmpty()) {
            incoming
        } else {
            incoming.filter { it.id !in deletedIds }
        }
        // Stored rows go first, so on an id clash the stored copy wins. Example: stored [a1, b],
        // shapes [a2, c] gives [a1, b, c].
        return mergeAnnotations(stored, shapes)
    }

    /**
     * The write this session should persist, or null when nothing is dirty. Captures the current
     * videoUuid only once the cloud load succeeded. The write merges with the stored set only
     * while the local store's content was never observed — an overwrite issued before a completed
     * local load could drop rows the load never saw.
     */
    fun pendingWrite(): AnnotationWrite? {
        if (!isDirty) return null
        // Null until the cloud load succeeds, even if a failed or pending load left videoUuid
        // unset.
        val capturedUuid = if (cloudLoadState == AnnotationLoadState.LOADED) videoUuid else null
        // Merge while local is NOT_LOADED or FAILED; overwrite only after the store's rows were
        // seen.
        return AnnotationWrite(videoId, capturedUuid, shapes, mergeWithExisting = localLoadState != AnnotationLoadState.LOADED)
    }

    /**
     * A write was persisted. [persisted] is the store's contents after the write (with merge
     * mode, stored rows not in the write are added to [shapes]); dirty clears only when
     * [shapes] equals [persisted], so a concurrent edit keeps the session dirty.
     */
    fun onWritePersisted(session: Int, written: AnnotationWrite, persisted: List<AnnotationShapeV2>) {
        if (!isCurrent(session)) return
        if (written.mergeWithExisting) {
            // The merged result shows the store's full content, so later writes may overwrite.
            localLoadState = AnnotationLoadState.LOADED
            val oursIds = written.shapes.mapTo(HashSet()) { it.id }
            // Rows the store held that this write did not carry.
            val extra = persisted.filter { it.id !in oursIds }
            if (extra.isNotEmpty()) shapes = adoptFromStore(extra)
        }
        // List equality is order-sensitive: an edit after the write was captured, or extras merged
        // in a different order, keeps the session dirty.
        if (shapes == persisted) isDirty = false
    }
}

/** Concatenates [first] with the shapes of [second] whose ids are not already in [first]. */
fun mergeAnnotations(first: List<AnnotationShapeV2>, second: List<AnnotationShapeV2>): List<AnnotationShapeV2> {
    // Either side empty returns the other list itself, with no copy.
    if (first.isEmpty()) return second
    if (second.isEmpty()) return first
    val firstIds = first.mapTo(HashSet()) { it.id }
    // Order is first's entries, then second's new ids. Example: [a, b] and [b, c] gives [a, b, c].
    return first + second.filter { it.id !in firstIds }
}
