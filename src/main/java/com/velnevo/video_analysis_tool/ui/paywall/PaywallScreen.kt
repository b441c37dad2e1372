/*
 * Renders the subscription paywall as one scrolling Compose column driven by the view model's
 * uiState: a close button, a feature list, then either a loading spinner or the plan picker with a
 * billing toggle, three tier cards, Skip and trial buttons, a terms line and a restore button.
 * User actions flow one way into the view model through selectPlan, toggleBillingPeriod, purchase,
 * skipPaywall and restorePurchases, and the screen only reads the resulting state back. Two
 * effects react to state changes: a successful purchase navigates to Home, and an error message is
 * shown once in a snackbar and then cleared. Each of the three routes to Home shown here removes
 * the paywall from the back stack.
 */
package com.velnevo.video_analysis_tool.ui.paywall

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ClearAll
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.subscription.SubscriptionTier
import com.velnevo.video_analysis_tool.ui.Screen

/**
 * The view model defaults to the one scoped to the current ViewModelStoreOwner, so recomposition
 * and configuration changes reuse the same instance and its state; a caller may pass its own for
 * previews or tests.
 */
@Composable
fun PaywallScreen(
    navController: NavController,
    viewModel: PaywallViewModel = viewModel()
) {
    // The no-initial-value collectAsState overload exists only for StateFlow, so uiState always
    // has a current value and every field read below is available from the first frame.
    val state by viewModel.uiState.collectAsState()
    // The cast throws ClassCastException if the composition's context is not an Activity, so this
    // screen must be hosted directly in one; the Activity is kept only to hand to purchase.
    val activity = LocalContext.current as Activity
    // Remembered so the same host, and any snackbar it is showing, survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }

    // Navigate after successful purchase
    LaunchedEffect(state.purchaseSuccessful) {
        // The effect restarts whenever the flag changes, including when it flips back to false, so
        // this check keeps navigation to the true case only.
        if (state.purchaseSuccessful) {
            navController.navigate(Screen.Home.route) {
                // Popping the paywall inclusively means Back from Home does not return here, and a
                // later navigate to Home does not stack a second paywall underneath.
                popUpTo(Screen.Paywall.route) { inclusive = true }
            }
        }
    }

    // Keyed on the message text, so the effect runs again only when the message changes; a new
    // message cancels the coroutine still waiting on the previous snackbar.
    LaunchedEffect(state.errorMessage) {
        state.errorMessage?.let {
            // showSnackbar suspends until the snackbar is dismissed or times out, so the next line
            // runs only after the user has had the chance to see the message.
            snackbarHostState.showSnackbar(it)
            // Because it runs after the suspension, a cancelled effect, for example one replaced
            // by a newer message, never reaches this call and leaves clearing to the effect that
            // replaced it.
            viewModel.clearError()
        }
    }

    // navigationBarsPadding on the snackbar host keeps messages above the system navigation bar,
    // and innerPadding is applied to the column so content is not hidden behind Scaffold slots.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState, modifier = Modifier.navigationBarsPadding())
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
        ) {
            // Top bar with close button
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                // Clip comes before clickable so the press ripple is confined to the 36 dp circle
                // rather than a square hit area.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .clickable {
                            // skipPaywall is told first, then navigation follows; the Skip button
                            // further down repeats this same pair of calls.
                            viewModel.skipPaywall()
                            navController.navigate(Screen.Home.route) {
                                popUpTo(Screen.Paywall.route) { inclusive = true }
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // This icon carries the only contentDescription on the screen's icons; the
                    // feature icons pass null because each sits next to its own text.
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Close",
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                }
            }

            // Headline
            Text(
                text = "Enhance your video analysis with cloud storage and advanced tools.",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 24.dp),
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp
            )

            // Feature cards
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.background)
            ) {
                // Four feature rows share one clipped rounded container, separated by thin
                // dividers inset 20 dp so they stop short of the card edges.
                FeatureCard({ Icon(Icons.Default.Folder, contentDescription = null) }, "Effortlessly share videos with your athletes for seamless collaboration")
                // The divider colour is onSurface at 10 percent alpha, so it follows the theme in
                // light and dark schemes.
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 20.dp),
                    thickness = 0.75.dp,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f)
                )
                FeatureCard({ Icon(Icons.Filled.ClearAll, contentDescription = null) }, "Enjoy instant access to your entire video library, anytime, anywhere, on any device.")
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 20.dp),
                    thickness = 0.75.dp,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f)
                )
                FeatureCard({ Icon(Icons.Default.Block, contentDescription = null) }, "Enjoy an uninterrupted experience with all ads removed.")
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 20.dp),
                    thickness = 0.75.dp,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f)
                )
                FeatureCard({ Icon(Icons.AutoMirrored.Filled.TrendingUp, contentDescription = null) }, "Support VisualEyes and gain early access to exciting new features as they are developed.")
            }

            // This fixed gap sits above both branches, so the feature list does not shift when
            // loading ends and the plans appear.
            Spacer(modifier = Modifier.height(32.dp))

            // While loading, this branch replaces the whole plans section, including Skip, the
            // trial button and Restore, so the close button is the only way out during that time.
            if (state.isLoading) {
                // The fixed 400 dp height reserves roughly the plans' space inside the scrolling
                // column, which has no bounded height of its own to centre the spinner in.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(400.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        color = MaterialTheme.colorScheme.secondary
                    )
                }
            } else {
                // Plans section
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(20.dp)
                ) {
                    // Title
                    Text(
                        text = "Choose a plan that works for you",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 36.dp),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        lineHeight = 25.sp
                    )

                    // Billing period toggle
                    BillingToggle(
                        isMonthly = state.isMonthlySelected,
                        onToggle = { viewModel.toggleBillingPeriod(it) },
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )

                    // Plan cards
                    Column(
                        modifier = Modifier.padding(horizontal = 36.dp),
                        verticalArrangement = Arrangement.spacedBy(20.dp)
                    ) {
                        // Bronze plan
                        PlanCard(
                            tier = PlanTier.Bronze,
                            storageLabel = "${SubscriptionTier.BRONZE.storageGb} GB",
                            clipEstimate = com.velnevo.video_analysis_tool.utils.VideoStorageEstimate
                                .clipEstimateLabel(SubscriptionTier.BRONZE.storageGb),
                            price = if (state.isMonthlySelected) {
                                // Each link of the chain is nullable, so the price argument is
                                // null whenever the package or its price is missing; a formatted
                                // value such as 4.99 becomes "4.99 / month".
                                state.bronzeMonthlyPackage?.product?.price?.formatted?.let { "$it / month" }
                            } else {
                                // Same chain for the yearly package, with the period suffix
                                // switched, giving for example "49.99 / year".
                                state.bronzeYearlyPackage?.product?.price?.formatted?.let { "$it / year" }
                            },
                            pricePeriod = if (state.isMonthlySelected) "month" else "year",
                            features = listOf(
                                "${SubscriptionTier.BRONZE.storageGb} GB cloud storage",
                                "No watermark on voiceover videos",
                                "Video analysis & annotation tools",
                                "Sync across devices"
                            ),
                            isSelected = state.selectedPlan == PlanType.BronzeMonthly || state.selectedPlan == PlanType.BronzeYearly,
                            onSelect = { viewModel.selectPlan(PlanTier.Bronze) }
                        )

                        // Silver plan
                        PlanCard(
                            tier = PlanTier.Silver,
                            storageLabel = "${SubscriptionTier.SILVER.storageGb} GB",
                            clipEstimate = com.velnevo.video_analysis_tool.utils.VideoStorageEstimate
                                .clipEstimateLabel(SubscriptionTier.SILVER.storageGb),
                            price = if (state.isMonthlySelected) {
                                // Silver follows the Bronze pattern: which package is read depends
                                // only on isMonthlySelected, not on which plan is selected.
                                state.silverMonthlyPackage?.product?.price?.formatted?.let { "$it / month" }
                            } else {
                                // Yearly Silver price, null when the yearly package is null.
                                state.silverYearlyPackage?.product?.price?.formatted?.let { "$it / year" }
                            },
                            pricePeriod = if (state.isMonthlySelected) "month" else "year",
                            features = listOf(
                                "${SubscriptionTier.SILVER.storageGb} GB cloud storage",
                                "No watermark on voiceover videos",
                                "Video analysis & annotation tools",
                                "Sync across all devices"
                            ),
                            isSelected = state.selectedPlan == PlanType.SilverMonthly || state.selectedPlan == PlanType.SilverYearly,
                            isPopular = true,
                            onSelect = { viewModel.selectPlan(PlanTier.Silver) }
                        )

                        // Gold plan
                        PlanCard(
                            tier = PlanTier.Gold,
                            storageLabel = "Unlimited",
                            clipEstimate = com.velnevo.video_analysis_tool.utils.VideoStorageEstimate
                                .clipEstimateLabel(SubscriptionTier.GOLD.storageGb),
                            price = if (state.isMonthlySelected) {
                                // Gold uses the same monthly chain; its storage label above is
                                // fixed text while the clip estimate still comes from
                                // GOLD.storageGb.
                                state.goldMonthlyPackage?.product?.price?.formatted?.let { "$it / month" }
                            } else {
                                // Yearly Gold price, null when the yearly package is null.
                                state.goldYearlyPackage?.product?.price?.formatted?.let { "$it / year" }
                            },
                            pricePeriod = if (state.isMonthlySelected) "month" else "year",
                            features = listOf(
                                "Unlimited cloud storage",
                                "No watermark on voiceover videos",
                                "All Silver features",
                                "Priority support"
                            ),
                            isSelected = state.selectedPlan == PlanType.GoldMonthly || state.selectedPlan == PlanType.GoldYearly,
                            isPremium = true,
                            onSelect = { viewModel.selectPlan(PlanTier.Gold) }
                        )

                        // The extra 8 dp on top of the column's 20 dp spacing separates the plan
                        // cards from the action buttons.
                        Spacer(modifier = Modifier.height(8.dp))

                        // Skip button
                        PaywallButton(
                            title = "Skip",
                            onClick = {
                                viewModel.skipPaywall()
                                navController.navigate(Screen.Home.route) {
                                    // Same back stack handling as the close button and the
                                    // purchase effect, so Home is the new top with no paywall
                                    // beneath it.
                                    popUpTo(Screen.Paywall.route) { inclusive = true }
                                }
                            },
                            isEnabled = false
                        )

                        // Start Free Trial button
                        PaywallButton(
                            title = "Start 7-Day Free Trial",
                            onClick = { viewModel.purchase(activity) },
                            isLoading = state.isPurchasing,
                            isEnabled = true
                        )

                        // Subscription details
                        val details = buildString {
                            // Builds the terms line from the selected package and billing period.
                            // For example, a monthly package formatted as 4.99 gives "Totally free
                            // for 7 days, then 4.99/month, billed monthly. Cancel anytime."
                            append("Totally free for 7 days, then ")
                            // The let block ends with append, which returns the non-null
                            // StringBuilder, so the elvis fallback runs only when selectedPackage
                            // itself is null.
                            state.selectedPackage?.let {
                                append(it.product.price.formatted)
                                // The period wording comes from isMonthlySelected, not from the
                                // package, so it matches the price labels on the cards.
                                append(if (state.isMonthlySelected) "/month" else "/year")
                                append(", billed ")
                                append(if (state.isMonthlySelected) "monthly" else "annually")
                            } ?: append("subscription begins")
                            // Appended in both branches, so with no package the text reads
                            // "Totally free for 7 days, then subscription begins. Cancel anytime."
                            append(". Cancel anytime.")
                        }
                        // Recomputed on every recomposition, so the terms follow plan and billing
                        // toggles immediately.
                        Text(
                            text = details,
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            letterSpacing = 0.16.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 13.sp
                        )

                        // Restore purchases button
                        TextButton(
                            onClick = { viewModel.restorePurchases() },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 16.dp),
                            enabled = !state.isRestoring
                        ) {
                            // The button is disabled by isRestoring at the same time, so repeated
                            // taps cannot start a second restore while the spinner shows.
                            if (state.isRestoring) {
                                // A 16 dp spinner with a 2 dp stroke keeps the button's height
                                // close to that of the text it replaces.
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    strokeWidth = 2.dp
                                )
                            } else {
                                // Muted to 60 percent alpha so Restore reads as secondary to the
                                // trial button above.
                                Text(
                                    text = "Restore Purchases",
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                    fontSize = 13.sp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
