/*
 * Pins how SubscriptionTier.of maps a stored account level to a tier. A bare tier name matches in
 * any case, and in a product:plan string only the part before the colon decides. Anything
 * unmatched, including null and empty, falls to FREE, which is tested as not premium.
 */
package com.velnevo.video_analysis_tool.subscription

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SubscriptionTierTest {
    @Test
    fun tierNamesAnyCase() {
        assertEquals(SubscriptionTier.BRONZE, SubscriptionTier.of("bronze"))
        assertEquals(SubscriptionTier.SILVER, SubscriptionTier.of("Silver"))
        assertEquals(SubscriptionTier.GOLD, SubscriptionTier.of("GOLD"))
    }

    @Test
    fun restoredProductPlanFormIsReadByItsProduct() {
        assertEquals(SubscriptionTier.SILVER, SubscriptionTier.of("visualeyes_silver_yearly:yearly"))
        // A plan part of null still resolves, because the product part gold_monthly carries the
        // tier.
        assertEquals(SubscriptionTier.GOLD, SubscriptionTier.of("gold_monthly:null"))
        // Only the product part names the tier.
        assertEquals(SubscriptionTier.FREE, SubscriptionTier.of("basic:gold"))
    }

    @Test
    fun anythingElseIsFreeAndNotPremium() {
        // In ":silver" the product part is empty, so the tier name after the colon is ignored and
        // the level is FREE.
        for (level in listOf(null, "", "free", "pro", ":silver")) {
            assertEquals(SubscriptionTier.FREE, SubscriptionTier.of(level))
        }
        assertFalse(SubscriptionTier.FREE.isPremium)
        assertTrue(SubscriptionTier.BRONZE.isPremium)
        assertTrue(SubscriptionTier.GOLD.storageGb > SubscriptionTier.SILVER.storageGb)
    }
}
