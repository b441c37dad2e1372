package com.velnevo.video_analysis_tool.ui.paywall

/** The plans on sale: a tier with a billing period. */
enum class PlanType(val tier: PlanTier, val isMonthly: Boolean) {
    BronzeMonthly(PlanTier.Bronze, true),
    BronzeYearly(PlanTier.Bronze, false),
    SilverMonthly(PlanTier.Silver, true),
    SilverYearly(PlanTier.Silver, false),
    GoldMonthly(PlanTier.Gold, true),
    GoldYearly(PlanTier.Gold, false);

    companion object {
        fun of(tier: PlanTier, isMonthly: Boolean): PlanType =
            entries.first { it.tier == tier && it.isMonthly == isMonthly }
    }
}

/** The tiers a plan card shows. */
enum class PlanTier { Bronze, Silver, Gold }
