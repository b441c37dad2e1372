package com.velnevo.video_analysis_tool.ui.compare

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.velnevo.video_analysis_tool.utils.DrawingView
import com.velnevo.video_analysis_tool.utils.VideoSortOption
import com.velnevo.video_analysis_tool.utils.VideoSorting
import com.velnevo.video_analysis_tool.utils.dayChanges
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class CompareViewModel : ViewModel() {

    private var primaryPlayer: ExoPlayer? = null


    private var secondaryPlayer: ExoPlayer? = null


    /**
     * Last positions actually sought. They filter repeated scrub reports and give REEL its
     * starting points.
     */
    private var lastPrimaryProgress: Long = 0L
    private var lastSecondaryProgress: Long = 0L
    /**
     * Offset fixed at attach time as primary minus secondary. Example: primary 5000 ms and
     * secondary 3000 ms give 2000, so a primary seek to 7000 ms puts the secondary at 5000 ms,
     * wrapped into its duration.
     */
    private var differenceBetweenVideos: Long = 0L

    private var drawingView: DrawingView? = null


    fun setSortOption(option: VideoSortOption) {
        // Both lists are re-sorted with the same option, so the full and filtered lists never
        // disagree on order.
        _uiState.value = _uiState.value.copy(
            currentSortOption = option,
            availableVideos = VideoSorting.applySortOption(option, _uiState.value.availableVideos),
            filteredVideos =  VideoSorting.applySortOption(option, _uiState.value.filteredVideos)
        )
    }

    private fun relabelOnDayChange() {
        viewModelScope.launch {
            dayChanges()
                // the first emission is the current day, not a change
                .drop(1)
                .collect {
                    // refresh the video lists for the new day
                    setSortOption(_uiState.value.currentSortOption)
                }
        }
    }

    fun togglePrimaryPlayback() {
        // When attached, starting the primary also starts the secondary.
        if (_uiState.value.isPrimaryPlaying == false) {
            playWithAudioFocus(playPrimary = true, playSecondary = _uiState.value.isAttached)
        } else {
            primaryPlayer?.pause()
            if (_uiState.value.isAttached) secondaryPlayer?.pause()
        }
    }

    fun toggleSecondaryPlayback() {
        // Without a secondary video, this toggle does nothing.
        if (_uiState.value.secondaryVideo != null) {
            if (_uiState.value.isSecondaryPlaying == false) {
                playWithAudioFocus(playPrimary = _uiState.value.isAttached, playSecondary = true)

            } else {
                secondaryPlayer?.pause()
                if (_uiState.value.isAttached) primaryPlayer?.pause()
            }
        }
    }

    fun toggleAttachment() {
        val currentState= _uiState.value
        val newAttachmentState = !_uiState.value.isAttached
        Log.d("CompareViewModel", "ATTACHMENT TOGGLE: from ${_uiState.value.isAttached} to $newAttachmentState")

        // Calculate the current offset when attaching

        if (newAttachmentState) {
            // Store the difference between videos when locking them together
            differenceBetweenVideos = currentState.primaryPosition - currentState.secondaryPosition
            Log.d("CompareViewModel", "Videos attached with difference: ${differenceBetweenVideos}ms (primary=${currentState.primaryPosition}, secondary=${currentState.secondaryPosition})")
            _uiState.value = _uiState.value.copy(
                isAttached = newAttachmentState,
                differenceBetweenVideos = differenceBetweenVideos
            )

            // Restart both players together if either was playing
            if (currentState.isPrimaryPlaying || currentState.isSecondaryPlaying) {
                // Both players are started with the new attached state, so they resume together
                // even if only one of them was playing.
                playWithAudioFocus(true, true)
            }
        } else {
            // Clear the offset when detaching
            differenceBetweenVideos = 0L
            // The offset only applies while attached. Resetting both the field and the state copy
            // keeps them equal.
            _uiState.value = _uiState.value.copy(isAttached =newAttachmentState, differenceBetweenVideos = 0L)
            Log.d("CompareViewModel", "Videos detached")
        }

    }

    fun toggleOverlayMode() {
        // isOverlayMode is set in the same copy as videoLayoutMode, so the two never disagree.
        val newMode = if (_uiState.value.videoLayoutMode == VideoLayoutMode.SIDE_BY_SIDE)
            VideoLayoutMode.OVERLAY else VideoLayoutMode.SIDE_BY_SIDE
        _uiState.value = _uiState.value.copy(isOverlayMode = (newMode == VideoLayoutMode.OVERLAY),  videoLayoutMode = newMode)
    }

    fun setOverlayOpacity(opacity: Float) {
        // Values outside 0..1 are clamped, for example 1.4 becomes 1.
        _uiState.value = _uiState.value.copy(overlayOpacity = opacity.coerceIn(0f, 1f))
    }

    fun setPrimaryPlaybackSpeed(speed: Float) {
        _uiState.value = _uiState.value.copy(primaryPlaybackSpeed = speed)
        if (_uiState.value.isAttached) {
            // While attached, the two speeds are kept equal. The second write is skipped when they
            // already match.
            if(_uiState.value.secondaryPlaybackSpeed==speed) return
            _uiState.value = _uiState.value.copy(secondaryPlaybackSpeed = speed)
        }
    }

    fun setSecondaryPlaybackSpeed(speed: Float) {
        _uiState.value = _uiState.value.copy(secondaryPlaybackSpeed = speed)
        if (_uiState.value.isAttached) {
            // This mirrors setPrimaryPlaybackSpeed, so either control keeps attached speeds in
            // step.
            if(_uiState.value.primaryPlaybackSpeed==speed) return
            _uiState.value = _uiState.value.copy(primaryPlaybackSpeed = speed)
        }
    }

    /** Re-applies the player volumes after the compare mute state changed. */
    fun onCompareMuteStateChanged() {
        applyPlayerVolumes()
    }

    /**
     * Scrub handler for either pane. The [CompareScrubInput] decides how an attached
     * secondary video follows the primary one.
     */
    fun onSeekBarChange(position: Long, isPrimary: Boolean, input: CompareScrubInput) {
        val currentState = _uiState.value
        // Both checks come before any position field is touched, so a rejected scrub leaves
        // lastPrimaryProgress and lastSecondaryProgress unchanged. When attached, a primary scrub
        // also moves the secondary, so both decks must be live.
        if (paneIsDead(isPrimary)) return                                      // a broken deck has no timeline to seek
        if (currentState.isAttached && paneIsDead(!isPrimary)) return
        if (isPrimary) {
            val primaryPos = wrapPosition(position, currentState.primaryDuration)

            // While scrubbing, a report of the unchanged position needs no seek
            if (currentState.isPrimaryScrubbing && primaryPos == lastPrimaryProgress) return

            // This is captured before lastPrimaryProgress is overwritten, because REEL needs the
            // primary's motion from the previous to the new position.
            val prevFromScrubPos = lastPrimaryProgress
            lastPrimaryProgress = primaryPos

            // Seek primary player
            primaryPlayer?.seekTo(
                CompareScrubPositionMapper.frameFor(primaryPos, currentState.primaryFrameTimeline)
            )

            // Handle secondary video based on attachment state
            var newSecondaryPos = currentState.secondaryPosition
            if (currentState.isAttached && currentState.secondaryVideo != null) {
                // Compute the secondary position based on the seek source
                val secondaryInstant = when (input) {
                    // ABSOLUTE places the secondary from the stored offset. REEL moves it by the
                    // primary's delta, so the two modes can diverge once the wrap at either
                    // duration is crossed.
                    CompareScrubInput.ABSOLUTE -> {
                        // ABSOLUTE: apply the stored offset between the videos
                        CompareScrubPositionMapper.attachedSecondaryForAbsoluteSeek(
                            primaryWrappedPositionMs = primaryPos,
                            differenceBetweenVideos = differenceBetweenVideos,
                            secondaryDuration = currentState.secondaryDuration,
                        )
                    }

                    CompareScrubInput.REEL -> {
                        // REEL: move the secondary by the primary's motion since the previous scrub position
                        CompareScrubPositionMapper.attachedSecondaryForReelMotion(
                            previousPrimaryWrappedMs = prevFromScrubPos,
                            newPrimaryWrappedMs = primaryPos,
                            primaryDuration = currentState.primaryDuration,
                            previousSecondaryWrappedMs = lastSecondaryProgress,
                            secondaryDuration = currentState.secondaryDuration,
                        )
                    }
                }

                newSecondaryPos = secondaryInstant
                lastSecondaryProgress = newSecondaryPos

                // Seek secondary player if it exists
                secondaryPlayer?.seekTo(
                    CompareScrubPositionMapper.frameFor(newSecondaryPos, currentState.secondaryFrameTimeline)
                )

            }

            // Batch update to reduce re-renders
            val wasPrimaryScrubbing = currentState.isPrimaryScrubbing
            // While scrubbing, only the players and the drawing view follow the finger. The UI
            // state positions are written only when this call is not part of an active scrub.
            if (!wasPrimaryScrubbing) {
                _uiState.value = currentState.copy(
                    primaryPosition = primaryPos,
                    secondaryPosition = newSecondaryPos,
                    primaryScrubPosition = primaryPos,
                    secondaryScrubPosition = newSecondaryPos
                )
            }

            // Update drawing view
            updateDrawingTimers(primaryPos, newSecondaryPos, currentState.isAttached)
        } else {
            // Secondary video isolated (unattached) behavior
            if (!currentState.isAttached) {
                val secondaryPos = wrapPosition(position, currentState.secondaryDuration)

                // Only process secondary scrubbing separately when NOT attached
                val prevSecondaryRuntime = lastSecondaryProgress
                if (currentState.isSecondaryScrubbing) {
                    // Skip if no change in position during active scrubbing
                    if (secondaryPos == prevSecondaryRuntime) return
                }
                lastSecondaryProgress = secondaryPos

                // Seek only secondary player
                secondaryPlayer?.seekTo(
                    CompareScrubPositionMapper.frameFor(secondaryPos, currentState.secondaryFrameTimeline)
                )

                val wasSecondaryScrubbing = currentState.isSecondaryScrubbing
                if (!wasSecondaryScrubbing) {
                    _uiState.value = currentState.copy(
                        secondaryPosition = secondaryPos,
                        secondaryScrubPosition = secondaryPos
                    )
                }

                // Update drawing view for secondary-only timeline
                drawingView?.updateTimersForVideos(null, secondaryPos)
            }
        }
    }

    fun updatePrimaryPosition(position: Long) {
        val currentState = _uiState.value
        val primaryPos = wrapPosition(position, currentState.primaryDuration)

        // Set exact primary position
        primaryPlayer?.seekTo(primaryPos)
        lastPrimaryProgress = primaryPos

        // In attached mode, keep the secondary at the stored offset
        var newSecondaryPos = currentState.secondaryPosition
        if (currentState.isAttached && currentState.secondaryVideo != null) {
            // Example: with difference 2000 and primaryPos 7000, the secondary goes to 5000. A
            // negative result is folded back by wrapPosition.
            newSecondaryPos = wrapPosition(primaryPos - differenceBetweenVideos, currentState.secondaryDuration)
            secondaryPlayer?.seekTo(newSecondaryPos)
            lastSecondaryProgress = newSecondaryPos
        }

        _uiState.value = currentState.copy(
            primaryPosition = primaryPos,
            secondaryPosition = newSecondaryPos,
            primaryScrubPosition = primaryPos,
            secondaryScrubPosition = newSecondaryPos
        )

        // Update drawing view with all positions
        updateDrawingTimers(primaryPos, newSecondaryPos, currentState.isAttached)
    }

    fun updateSecondaryPosition(position: Long) {
        val currentState = _uiState.value

        val secondaryPos = wrapPosition(position, currentState.secondaryDuration)

        // Set exact secondary position
        secondaryPlayer?.seekTo(secondaryPos)
        lastSecondaryProgress = secondaryPos

        // In attached mode, update primary position to maintain offset
        var primaryPos = currentState.primaryPosition
        if (currentState.isAttached) {
            // This is the inverse of the primary-side mapping. Example: secondaryPos 5000 plus
            // difference 2000 puts the primary at 7000, wrapped into the primary duration.
            primaryPos = wrapPosition(secondaryPos + differenceBetweenVideos, currentState.primaryDuration)
            primaryPlayer?.seekTo(primaryPos)
            lastPrimaryProgress = primaryPos
        }

        _uiState.value = currentState.copy(
            secondaryPosition = secondaryPos,
            primaryPosition = primaryPos,
            primaryScrubPosition = primaryPos,
            secondaryScrubPosition = secondaryPos
        )

        // Update drawing view with all positions
        updateDrawingTimers(primaryPos, secondaryPos, currentState.isAttached)
    }

    private fun updateDrawingTimers(primaryPositionMs: Long, secondaryPositionMs: Long, updateSecondary: Boolean) {
        // When not attached, the secondary timer receives null instead of a position.
        drawingView?.setCurrentVideoPosition(primaryPositionMs)
        drawingView?.updateTimersForVideos(
            primaryVideoPosition = primaryPositionMs,
            secondaryVideoPosition = if (updateSecondary) secondaryPositionMs else null
        )

    }

    /** Folds a scrub position into the video's duration. See [CompareScrubPositionMapper.wrap]. */
    private fun wrapPosition(positionMs: Long, durationMs: Long): Long = CompareScrubPositionMapper.wrap(positionMs, durationMs)

    /** Step from one wrapped position to another. See [CompareScrubPositionMapper.wrappedStep]. */
    private fun wrappedStep(fromPositionMs: Long, toPositionMs: Long, durationMs: Long): Long =
        CompareScrubPositionMapper.wrappedStep(fromPositionMs, toPositionMs, durationMs)
}
