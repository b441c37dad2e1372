/*
 * Runs the first-launch intro: a horizontal pager over onboardingPages, with page dots, a Skip
 * button and a primary button whose label comes from the current page. Every page change logs a
 * viewed event with a 1-based step name. The primary button moves forward one page until the last
 * page. From the last page, or from Skip at any time, finishOnboardingIntro saves that the intro
 * was seen, logs whether it was skipped or completed, and replaces the intro with the
 * role-selection screen.
 */
package com.velnevo.video_analysis_tool.ui.onboarding

import android.os.Bundle
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.R
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import com.velnevo.video_analysis_tool.ui.Screen
import com.velnevo.video_analysis_tool.ui.components.VisualEyesPrimaryButton
import kotlinx.coroutines.launch

/** The intro pages shown on first launch, in order. */
internal val onboardingPages = listOf(
    OnboardingPageData(
        title = "Analyze every frame",
        description = "Slow motion, frame-by-frame playback and drawing tools show exactly what happened.",
        imageRes = R.drawable.ic_draw
    ),
    OnboardingPageData(
        title = "Compare side by side",
        description = "Put two videos next to each other to see progress and technique.",
        imageRes = R.drawable.baseline_compare_24
    ),
    OnboardingPageData(
        title = "Share with your athletes",
        description = "Keep videos organized by athlete and tag, backed up to the cloud and shared in one tap.",
        imageRes = R.drawable.ic_cloud,
        buttonText = "Get Started"
    )
)

/**
 * Marks the intro as seen (the start route reads the flag) and moves on to the role question.
 */
internal fun finishOnboardingIntro(navController: NavController, skipped: Boolean) {
    // apply() saves the flag in the background and returns at once, so navigation below does not
    // wait for the write.
    MyApplication.sharedPrefsEditor.putBoolean("flutter.viewedOnboardingScreen", true).apply()
    // Skip logs OnboardingSkipped and finishing the last page logs OnboardingStepCompleted, both
    // under the "intro" step.
    MyApplication.logAnalyticsEvent(
        if (skipped) AnalyticsEvent.OnboardingSkipped else AnalyticsEvent.OnboardingStepCompleted,
        Bundle().apply { putString("step", "intro") }
    )
    // popUpTo with inclusive removes the onboarding entry and everything above it, so pressing
    // back on the role screen does not show the intro again.
    navController.navigate(Screen.RoleSelection.route) {
        popUpTo(Screen.Onboarding.route) { inclusive = true }
    }
}

@Composable
fun OnboardingScreen(navController: NavController) {
    // The page count is read from the list, three pages here, so adding a page needs no change in
    // this composable.
    val pagerState = rememberPagerState(pageCount = { onboardingPages.size })
    val scope = rememberCoroutineScope()

    // Keyed on the current page, so each settled page change, forward or back, logs again; index 0
    // is logged as "intro_1".
    LaunchedEffect(pagerState.currentPage) {
        MyApplication.logAnalyticsEvent(
            AnalyticsEvent.OnboardingStepViewed,
            Bundle().apply { putString("step", "intro_${pagerState.currentPage + 1}") }
        )
    }

    Scaffold(containerColor = MaterialTheme.colorScheme.background) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                // Skip works from any page and ends the intro straight away.
                TextButton(onClick = { finishOnboardingIntro(navController, skipped = true) }) {
                    Text("Skip", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
                }
            }

            // weight(1f) gives the pager whatever height remains after the Skip row, the dots and
            // the button.
            HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { index ->
                val page = onboardingPages[index]
                Column(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Image(
                        painter = painterResource(page.imageRes),
                        contentDescription = null,
                        modifier = Modifier.size(160.dp)
                    )
                    Spacer(modifier = Modifier.height(32.dp))
                    Text(
                        text = page.title,
                        color = MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.headlineMedium,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = page.description,
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center
                    )
                }
            }

            Row(
                modifier = Modifier.padding(vertical = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // One 8dp dot per page; the dot for the current page uses the primary color.
                repeat(onboardingPages.size) { index ->
                    val selected = index == pagerState.currentPage
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(
                                if (selected) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f)
                            )
                    )
                }
            }

            // The label comes from the current page, so it changes as the user swipes.
            VisualEyesPrimaryButton(
                text = onboardingPages[pagerState.currentPage].buttonText,
                onClick = {
                    if (pagerState.currentPage < onboardingPages.lastIndex) {
                        // Before the last index the tap animates forward one page; with three
                        // pages, taps on pages 0 and 1 scroll and a tap on page 2 finishes.
                        scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
                    } else {
                        // Reached only on the last page; counts as completed, not skipped.
                        finishOnboardingIntro(navController, skipped = false)
                    }
                }
            )
        }
    }
}
