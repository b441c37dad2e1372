package com.velnevo.video_analysis_tool.services

import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.velnevo.video_analysis_tool.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReviewPrompterTest {
    private val prefs get() = MyApplication.sharedPrefs
    private fun counters() = listOf(
        prefs.getInt(ReviewPromptScheduler.Keys.PROMPT_COUNT, 0),
        prefs.getInt(ReviewPromptScheduler.Keys.VIDEO_VIEW_COUNT, 0),
    )

    @Test
    fun firstViewAsksPlayForAReviewThenTheDayGateHoldsAndViewsWithoutAnActivityDoNotCount() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

        ReviewPrompter.recordVideoViewAndPromptIfEligible(activity)
        assertEquals(listOf(1, 0), counters())
        assert(prefs.contains(ReviewPromptScheduler.Keys.LAST_PROMPT_DATE))

        // Within a day of the first prompt no second one comes; the view is counted.
        ReviewPrompter.recordVideoViewAndPromptIfEligible(activity)
        assertEquals(listOf(1, 1), counters())

        // Play's review flow needs an Activity: a view from another context is skipped whole.
        ReviewPrompter.recordVideoViewAndPromptIfEligible(ApplicationProvider.getApplicationContext())
        assertEquals(listOf(1, 1), counters())
    }
}
