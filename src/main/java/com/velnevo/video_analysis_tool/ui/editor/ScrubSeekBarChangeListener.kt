/*
 * Sends touch interaction on the seek bar to the scrub callbacks: touch start and stop call
 * onScrubStart and onScrubStop, and progress changes made by the user update the thumb label and
 * report the position.
 */
package com.velnevo.video_analysis_tool.ui.editor

import android.widget.SeekBar
import com.velnevo.video_analysis_tool.utils.TextThumbSeekBar

internal class ScrubSeekBarChangeListener(
    private val onSeekBarChange: (Long) -> Unit,
    private val onScrubStart: () -> Unit,
    private val onScrubStop: () -> Unit,
) : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean,
            ) {
                // Progress set from code, as ScrubScrollListener does, arrives with fromUser false
                // and is ignored here.
                if (fromUser) {
                    (seekBar as? TextThumbSeekBar)?.let { it.setThumbText(progress.toLong(), it.max) }
                    onSeekBarChange(progress.toLong())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                onScrubStart()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                onScrubStop()
            }
        }
