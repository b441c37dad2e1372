/*
 * Connects the review scheduler to the Play in-app review API and keeps its state in the app's
 * shared preferences. Each call builds a new scheduler, and only a Prompt decision leads to
 * requesting the review flow. A successful request launches the flow, and an analytics event is
 * logged.
 */
package com.velnevo.video_analysis_tool.services

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log

import com.google.android.play.core.review.ReviewManagerFactory
import com.velnevo.video_analysis_tool.MyApplication

import io.sentry.android.core.SentryLogcatAdapter

object ReviewPrompter {
    private const val TAG = "ReviewPrompter"

    /**
     * Records a video view and, when eligible, requests Google Play's in-app review flow.
     * Play does not report whether the review UI was shown, so only eligibility and the
     * request invocation are logged.
     */
    fun recordVideoViewAndPromptIfEligible(context: Context) {
        // Without an Activity the scheduler is not called, so the view is not counted either.
        val activity = context as? Activity
        if (activity == null) {
            Log.d(TAG, "No Activity available; skipping review prompt check")
            return
        }

        val decision = ReviewPromptScheduler(SharedPrefsReviewPromptStore).recordVideoViewAndDecide()
        val prompt = decision as? ReviewPromptScheduler.Decision.Prompt ?: return

        Log.i(TAG, "Requesting Play review (prompt #${prompt.promptNumber})")
        val manager = ReviewManagerFactory.create(activity)
        // Both steps run asynchronously. A failed request is reported, and the launch is skipped.
        manager.requestReviewFlow().addOnCompleteListener { request ->
            if (!request.isSuccessful) {
                SentryLogcatAdapter.w(TAG, "requestReviewFlow failed", request.exception)
                return@addOnCompleteListener
            }
            val reviewInfo = request.result
            manager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener {
                // Play offers no callback; do not treat this as "prompt displayed".
                Log.d(TAG, "Review flow finished (display not reported by Play)")
            }
        }

        // Logged as soon as the request is issued, whether or not the flow later succeeds. The
        // days field is left out when there is no earlier prompt.
        AnalyticsService.logEvent(
            AnalyticsEvent.ReviewPromptRequested,
            Bundle().apply {
                putInt("prompt_number", prompt.promptNumber)
                putInt("video_view_count", prompt.videoViewCount)
                prompt.daysSinceLastPrompt?.let { putDouble("days_since_last_prompt", it) }
                putBoolean("is_new_cycle", prompt.isNewCycle)
            },
        )
    }

    /**
     * Writes use apply, so in-memory values change at once while the disk write happens in the
     * background.
     */
    private object SharedPrefsReviewPromptStore : ReviewPromptStore {
        override fun getInt(key: String, default: Int): Int = MyApplication.sharedPrefs.getInt(key, default)

        override fun putInt(
            key: String,
            value: Int,
        ) = MyApplication.sharedPrefs.edit().putInt(key, value).apply()

        /**
         * The contains check separates an absent key, reported as null, from a stored zero.
         */
        override fun getLongOrNull(key: String): Long? =
            if (MyApplication.sharedPrefs.contains(key)) {
                MyApplication.sharedPrefs.getLong(key, 0L)
            } else {
                null
            }

        override fun putLong(
            key: String,
            value: Long,
        ) = MyApplication.sharedPrefs.edit().putLong(key, value).apply()
    }
}
