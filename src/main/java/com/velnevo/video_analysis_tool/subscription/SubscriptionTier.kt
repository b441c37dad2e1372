package com.velnevo.video_analysis_tool.subscription

/**
 * The plan a user's account level names, with its cloud storage quota in GB. An account level is
 * either a tier name ("silver") or the "productIdentifier:planIdentifier" form written when
 * purchases are restored; the product identifier names the tier. Anything else is FREE.
 */
enum class SubscriptionTier(val storageGb: Int, val displayName: String) {
    FREE(0, "Free"),
    BRONZE(50, "Bronze"),
    SILVER(200, "Silver"),
    GOLD(1000, "Gold");

    val isPremium: Boolean get() = this != FREE

    companion object {
        fun of(level: String?): SubscriptionTier {
            val product = level?.substringBefore(':')?.trim()?.lowercase().orEmpty()
            if (product.isEmpty()) return FREE
            return entries.firstOrNull { it != FREE && product.contains(it.name.lowercase()) } ?: FREE
        }
    }
}
