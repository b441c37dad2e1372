package com.velnevo.video_analysis_tool.ui.paywall

import com.revenuecat.purchases.Package

/**
 * Defaults describe the screen before offerings load. It starts out loading, with yearly Bronze
 * selected, which isMonthlySelected = false matches. Every Package stays null until it is filled
 * in.
 */
data class PaywallUiState(
    // Loading state
    val isLoading: Boolean = true,

    // Plan selection
    val selectedPlan: PlanType = PlanType.BronzeYearly,
    val isMonthlySelected: Boolean = false,

    // Experiment state
    val experimentVariant: String = "a",

    // RevenueCat packages per tier and billing period
    val bronzeMonthlyPackage: Package? = null,
    val bronzeYearlyPackage: Package? = null,
    val silverMonthlyPackage: Package? = null,
    val silverYearlyPackage: Package? = null,
    val goldMonthlyPackage: Package? = null,
    val goldYearlyPackage: Package? = null,
    val selectedPackage: Package? = null,

    // Error handling and purchase progress
    val errorMessage: String? = null,
    val isPurchasing: Boolean = false,
    val purchaseSuccessful: Boolean = false,
    val isRestoring: Boolean = false
)
