/*
 * Checks the paywall screen and PaywallViewModel. The screen test only looks for the plan names
 * and buttons, while the view-model tests call selectPlan, toggleBillingPeriod, purchase and
 * restorePurchases and poll uiState through awaitMain until each loading, purchasing or restoring
 * flag drops. Entitlements come from Purchases, which a test can seed with
 * grantEntitlementForTest, and the premium status lives on MyApplication; both outlive a single
 * test, so the @After hook resets them. The last test calls purchaseErrorOutcome directly to see
 * which store errors are shown to the user.
 */
package com.velnevo.video_analysis_tool.ui.paywall

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.revenuecat.purchases.Purchases
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.testing.BackendRule
import com.velnevo.video_analysis_tool.testing.ComposeActivityRule
import com.velnevo.video_analysis_tool.testing.ScreenHost
import com.velnevo.video_analysis_tool.testing.awaitMain
import com.velnevo.video_analysis_tool.ui.Screen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The paywall over the billing stand-in: plans show, nothing can be bought or restored without an entitlement. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class, qualifiers = "w411dp-h891dp")
class PaywallTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val activity = ComposeActivityRule()

    @get:Rule(order = 2)
    val compose = createComposeRule()

    @After
    fun forgetEntitlements() {
        Purchases.resetForTest()
        MyApplication.updatePremiumStatus(false)
    }

    /**
     * purchase takes an Activity, so a real ComponentActivity is built and taken through its full
     * setup.
     */
    private fun anActivity(): Activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Test
    fun thePaywallShowsThePlans() {
        compose.setContent { ScreenHost(Screen.Paywall.route, {}) { PaywallScreen(it) } }

        listOf("Bronze", "Silver", "Gold", "Start 7-Day Free Trial", "Restore Purchases").forEach {
            compose.onNodeWithText(it).assertExists()
        }
    }

    @Test
    fun purchaseAndRestoreEndUnpaid() {
        val vm = PaywallViewModel()
        // The plan list loads asynchronously; the selection is made only once loading has
        // finished.
        awaitMain("plans") { !vm.uiState.value.isLoading }
        vm.selectPlan(PlanTier.Silver)
        // With Silver chosen, passing true yields SilverMonthly, so true selects the monthly
        // period here.
        vm.toggleBillingPeriod(true)
        assertEquals(PlanType.SilverMonthly, vm.uiState.value.selectedPlan)

        // No entitlement has been granted, so the purchase ends unsuccessful and with an error
        // message set.
        vm.purchase(anActivity())
        awaitMain("purchase") { !vm.uiState.value.isPurchasing }
        assertFalse(vm.uiState.value.purchaseSuccessful)
        assertNotNull(vm.uiState.value.errorMessage)

        vm.restorePurchases()
        awaitMain("restore") { !vm.uiState.value.isRestoring }
        // With nothing to restore, the view model reports this exact message and leaves the user
        // unpaid.
        assertEquals("No active purchases found", vm.uiState.value.errorMessage)
        assertFalse(vm.uiState.value.purchaseSuccessful)
        assertFalse(MyApplication.isPremium)
    }

    @Test
    fun restoreUnlocksOnlyWithAnEntitlementBillingReports() {
        // The entitlement is granted to the current app user ID, so restorePurchases finds it; the
        // plan is then recorded as "tier:period", here "gold:yearly".
        Purchases.grantEntitlementForTest(Purchases.sharedInstance.appUserID, "gold", "yearly")
        val vm = PaywallViewModel()

        vm.restorePurchases()
        awaitMain("restore") { !vm.uiState.value.isRestoring }

        assertTrue(vm.uiState.value.purchaseSuccessful)
        assertTrue(MyApplication.isPremium)
        assertEquals("gold:yearly", MyApplication.currentPlan)
    }

    @Test
    fun aCancelledStoreSheetIsNoErrorToShow() {
        val cancelled = com.revenuecat.purchases.PurchasesError(com.revenuecat.purchases.PurchasesErrorCode.PurchaseCancelledError)
        val failed = com.revenuecat.purchases.PurchasesError(com.revenuecat.purchases.PurchasesErrorCode.StoreProblemError, "down")

        // A cancelled purchase is not shown as an error.
        assertFalse(purchaseErrorOutcome(cancelled, true, PlanType.GoldYearly).showsErrorMessage)
        val outcome = purchaseErrorOutcome(failed, false, PlanType.GoldYearly)
        assertTrue(outcome.showsErrorMessage)
        // A shown failure also carries the error code's name under "error_code" in its properties.
        assertEquals("StoreProblemError", outcome.properties["error_code"])
    }
}
