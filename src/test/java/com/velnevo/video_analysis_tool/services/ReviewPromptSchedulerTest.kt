/*
 * Drives ReviewPromptScheduler over an in-memory ReviewPromptStore and a clock the test sets, and
 * checks the Decision each recorded view returns. The first view prompts at once. Later prompts
 * need a view or day milestone plus a day since the last prompt. After three prompts a year must
 * pass before a new cycle starts. A last prompt dated in the future blocks prompting.
 */
package com.velnevo.video_analysis_tool.services

import com.velnevo.video_analysis_tool.services.ReviewPromptScheduler.Decision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReviewPromptSchedulerTest {
    /**
     * Ints and Longs share one map and are stored as Long, so tests can seed counters directly by
     * key.
     */
    private val values = mutableMapOf<String, Long>()
    private val store =
        object : ReviewPromptStore {
            override fun getInt(key: String, default: Int) = values[key]?.toInt() ?: default
            override fun putInt(key: String, value: Int) { values[key] = value.toLong() }
            override fun getLongOrNull(key: String) = values[key]
            override fun putLong(key: String, value: Long) { values[key] = value }
        }
    private var nowMs = 1_000_000_000_000L
    /**
     * The clock lambda reads nowMs on each call, so changing the field moves the scheduler's time.
     */
    private val scheduler = ReviewPromptScheduler(store) { nowMs }
    private val day = 86_400_000L

    @Test
    fun firstViewPromptsThenMilestonesAndDaysGate() {
        // The Prompt values fit the prompt number, the views counted toward it, the days since the
        // last prompt (null when there is none) and isNewCycle.
        assertEquals(Decision.Prompt(1, 1, null, false), scheduler.recordVideoViewAndDecide())
        // Second prompt needs 10 views or 7 days, and always a day since the last one.
        repeat(8) { assertEquals(Decision.DoNotPrompt, scheduler.recordVideoViewAndDecide()) }
        nowMs += day / 2
        assertEquals(Decision.DoNotPrompt, scheduler.recordVideoViewAndDecide())
        nowMs += day / 2
        // At half a day, the ninth view since the first prompt gets nothing. At a full day, the
        // tenth view meets both the 10-view milestone and the one-day gap.
        assertEquals(Decision.Prompt(2, 10, 1.0, false), scheduler.recordVideoViewAndDecide())
        nowMs += 30 * day
        // After 30 more days one view is enough, because the view count restarted at the second
        // prompt.
        assertEquals(Decision.Prompt(3, 1, 30.0, false), scheduler.recordVideoViewAndDecide())
    }

    @Test
    fun fullCycleWaitsAYearThenStartsAgain() {
        values[ReviewPromptScheduler.Keys.PROMPT_COUNT] = 3
        values[ReviewPromptScheduler.Keys.LAST_PROMPT_DATE] = nowMs
        // 364 days after the third prompt is too early. At 365 days a new cycle starts with prompt
        // number 1.
        nowMs += 364 * day
        assertEquals(Decision.DoNotPrompt, scheduler.recordVideoViewAndDecide())
        nowMs += day
        val decision = scheduler.recordVideoViewAndDecide()
        assertTrue(decision is Decision.Prompt && decision.isNewCycle && decision.promptNumber == 1)
    }

    @Test
    fun clockGoingBackwardsBlocks() {
        values[ReviewPromptScheduler.Keys.PROMPT_COUNT] = 1
        // A last prompt dated ten days ahead of the clock leaves the elapsed time negative, and no
        // number of views gets past it.
        values[ReviewPromptScheduler.Keys.LAST_PROMPT_DATE] = nowMs + 10 * day
        repeat(20) { assertEquals(Decision.DoNotPrompt, scheduler.recordVideoViewAndDecide()) }
    }
}
