/*
 * Decides, on each recorded video view, whether to ask for an in-app review, keeping the view
 * count, prompt count and last prompt time in a ReviewPromptStore under the Keys names. Up to
 * MAX_PROMPTS_PER_CYCLE prompts form a cycle, and each one needs more views or more elapsed days
 * than the one before. A full cycle reopens only after a year. The injectable clock lets the day
 * and year rules be checked with fixed times.
 */
package com.velnevo.video_analysis_tool.services

/**
 * Counter/eligibility rules for in-app review; persistence via ReviewPromptStore.
 */
class ReviewPromptScheduler(
    private val store: ReviewPromptStore,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Result of one view: Prompt carries the new prompt's number and its context, while
    // DoNotPrompt means no review should be requested.
    sealed interface Decision {
        data class Prompt(
            val promptNumber: Int,
            val videoViewCount: Int,
            val daysSinceLastPrompt: Double?,
            val isNewCycle: Boolean,
        ) : Decision

        data object DoNotPrompt : Decision
    }

    object Keys {
        const val VIDEO_VIEW_COUNT = "appReview.videoViewCount"
        const val PROMPT_COUNT = "appReview.promptCount"
        const val LAST_PROMPT_DATE = "appReview.lastPromptDate"
    }

    fun recordVideoViewAndDecide(): Decision {
        val timestampMs = now()
        // The view is counted and saved before any check, so views also add up on calls that
        // return DoNotPrompt.
        val videoViewCount = store.getInt(Keys.VIDEO_VIEW_COUNT, 0) + 1
        store.putInt(Keys.VIDEO_VIEW_COUNT, videoViewCount)

        var promptCount = store.getInt(Keys.PROMPT_COUNT, 0)
        val lastPromptMs = store.getLongOrNull(Keys.LAST_PROMPT_DATE)
        var isNewCycle = false

        // Start a new cycle for returning users who completed all milestones a year ago.
        if (promptCount >= MAX_PROMPTS_PER_CYCLE) {
            // A cycle lasts REVIEW_PROMPT_CYCLE_LENGTH_MS, which is 365 days. With no stored
            // prompt time, the capped state does not expire.
            val isExpired =
                lastPromptMs != null &&
                    timestampMs - lastPromptMs >= REVIEW_PROMPT_CYCLE_LENGTH_MS
            if (!isExpired) {
                return Decision.DoNotPrompt
            }
            promptCount = 0
            isNewCycle = true
            store.putInt(Keys.PROMPT_COUNT, 0)
            store.putInt(Keys.VIDEO_VIEW_COUNT, 1)
        }

        // Re-read so that a cycle reset uses the stored count of 1 instead of the already
        // incremented local value.
        val currentViewCount = store.getInt(Keys.VIDEO_VIEW_COUNT, videoViewCount)
        val daysSinceLastPrompt =
            if (lastPromptMs != null) {
                (timestampMs - lastPromptMs).toDouble() / MillisecondsPerDay
            } else {
                Double.POSITIVE_INFINITY
            }
        // Thresholds grow with each prompt. For example, after one prompt 3 days ago, 9 views give
        // DoNotPrompt and 10 views qualify.
        val meetsViewRequirement =
            when (promptCount) {
                0 -> currentViewCount >= 1
                1 -> currentViewCount >= 10 || daysSinceLastPrompt >= 7.0
                2 -> currentViewCount >= 25 || daysSinceLastPrompt >= 30.0
                else -> false
            }
        if (!meetsViewRequirement) {
            return Decision.DoNotPrompt
        }

        // Require at least MINIMUM_DAYS_BETWEEN_PROMPTS days between prompts.
        if (daysSinceLastPrompt < MINIMUM_DAYS_BETWEEN_PROMPTS) {
            return Decision.DoNotPrompt
        }

        // Saving the time, the new count and a zeroed view count starts the wait for the next
        // milestone.
        store.putLong(Keys.LAST_PROMPT_DATE, timestampMs)
        val newPromptCount = promptCount + 1
        store.putInt(Keys.PROMPT_COUNT, newPromptCount)
        store.putInt(Keys.VIDEO_VIEW_COUNT, 0)

        return Decision.Prompt(
            promptNumber = newPromptCount,
            videoViewCount = currentViewCount,
            daysSinceLastPrompt = daysSinceLastPrompt.takeIf { it.isFinite() },
            isNewCycle = isNewCycle,
        )
    }

    companion object {
        const val MINIMUM_DAYS_BETWEEN_PROMPTS: Double = 1.0
        const val MAX_PROMPTS_PER_CYCLE = 3

        private const val MillisecondsPerDay: Long = 86_400_000
        private const val REVIEW_PROMPT_CYCLE_LENGTH_MS: Long = 31_536_000_000
    }
}
