/*
 * Wraps CompareViewModel as an (Int) -> Unit function, so each audio-focus change code reaches
 * onAudioFocusChange unchanged.
 */
package com.velnevo.video_analysis_tool.ui.compare

/**
 * Forwards audio-focus changes to [CompareViewModel.onAudioFocusChange].
 */
class AudioFocusChangeHandler(private val receiver: CompareViewModel) : Function1<Int, Unit> {
    override fun invoke(focusChange: Int) {
        receiver.onAudioFocusChange(focusChange)
    }
}
