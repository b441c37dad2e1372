/*
 * Checks that SubscriptionStatus takes premium state from the billing library's entitlements for
 * the user passed to check, not from a leftover flag. Each test configures Purchases with a test
 * key and logs out first. Afterwards Purchases is reset, so an entitlement granted in one test
 * does not leak into the next.
 */
package com.velnevo.video_analysis_tool.subscription

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The premium state behind MyApplication.isPremium / checkSubscriptionStatus / logOutRevenueCat. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionStatusTest {
    @Before
    fun configureBilling() {
        Purchases.configure(PurchasesConfiguration.Builder(ApplicationProvider.getApplicationContext<Context>(), "test").build())
        // SubscriptionStatus is reached statically and keeps its state between tests, so each test
        // logs out first to start signed out.
        SubscriptionStatus.logOut()
    }

    @After
    fun forgetEntitlements() = Purchases.resetForTest()

    @Test
    fun aFreeUserIsNotPremium() = runBlocking {
        SubscriptionStatus.isPremium = true // a stale flag from an earlier session

        assertFalse(SubscriptionStatus.check("user-free"))
        assertFalse(SubscriptionStatus.premiumFlow.value)
        assertEquals("", SubscriptionStatus.currentPlan)
    }

    @Test
    fun anEntitlementMakesItsUserPremiumUntilLogOut() = runBlocking {
        Purchases.grantEntitlementForTest("user-paid", "visualeyes_silver_monthly", "monthly")

        // An entitlement granted to one user does not carry over to another: the other user checks
        // as free before the paid user is checked.
        assertFalse(SubscriptionStatus.check("user-other"))
        assertTrue(SubscriptionStatus.check("user-paid"))
        assertTrue(SubscriptionStatus.premiumFlow.value)
        // The plan string goes through SubscriptionTier.of rather than being compared directly, so
        // only the tier it resolves to is pinned.
        assertEquals(SubscriptionTier.SILVER, SubscriptionTier.of(SubscriptionStatus.currentPlan))

        SubscriptionStatus.logOut()
        assertFalse(SubscriptionStatus.isPremium)
    }
}
