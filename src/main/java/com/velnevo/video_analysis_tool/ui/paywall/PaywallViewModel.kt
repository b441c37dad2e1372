/*
 * Runs the paywall: when created it logs a view event and asks billing for offerings, then keeps
 * one package for each tier and period in a state flow along with the plan the user picked. The
 * screen reads uiState and calls selectPlan, toggleBillingPeriod, purchase and restorePurchases,
 * and every change goes through update as a new copy of the state. Purchase and restore both
 * finish in unlockFrom, which sets premium and stores the plan before purchaseSuccessful is
 * raised. The top-level helpers below match store products to plans, map a plan to its loaded
 * package and turn a purchase error into an analytics event.
 */
package com.velnevo.video_analysis_tool.ui.paywall

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.StoreTransaction
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback
import com.velnevo.video_analysis_tool.MyApplication
import com.velnevo.video_analysis_tool.services.AnalyticsEvent
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Loads the plans on sale from billing, keeps the chosen plan and runs purchase and restore. Only
 * an active entitlement in billing's answer unlocks premium.
 */
class PaywallViewModel : ViewModel() {
    /**
     * Only this class writes the state; the screen sees the read-only view below.
     */
    private val _uiState = MutableStateFlow(PaywallUiState())
    val uiState: StateFlow<PaywallUiState> = _uiState.asStateFlow()

    /**
     * A ViewModel outlives configuration changes, so this runs once per paywall instance and a
     * rotation neither logs a second view nor reloads offerings.
     */
    init {
        MyApplication.logAnalyticsEvent(AnalyticsEvent.PaywallViewed)
        loadOfferings()
    }

    private fun loadOfferings() {
        Purchases.sharedInstance.getOfferings(object : ReceiveOfferingsCallback {
            override fun onReceived(offerings: Offerings) {
                // Only the current offering is searched. With no current offering every package
                // stays null, loading still ends, and purchase later reports the plan as
                // unavailable.
                val packages = offerings.current?.availablePackages.orEmpty()
                // The first package whose product id matches is kept; any later product that fits
                // the same plan is ignored.
                fun find(type: PlanType) = packages.firstOrNull { packageMatches(it, type) }
                _uiState.update {
                    val loaded = it.copy(
                        isLoading = false,
                        bronzeMonthlyPackage = find(PlanType.BronzeMonthly),
                        bronzeYearlyPackage = find(PlanType.BronzeYearly),
                        silverMonthlyPackage = find(PlanType.SilverMonthly),
                        silverYearlyPackage = find(PlanType.SilverYearly),
                        goldMonthlyPackage = find(PlanType.GoldMonthly),
                        goldYearlyPackage = find(PlanType.GoldYearly),
                    )
                    // The selection is resolved from the loaded copy because packageFor reads the
                    // six packages; resolving it from the old state would give null.
                    loaded.copy(selectedPackage = loaded.packageFor(loaded.selectedPlan))
                }
            }

            override fun onError(error: PurchasesError) {
                SentryLogcatAdapter.w(TAG, "Could not load offerings: ${error.message}")
                // Loading ends on failure too, so the spinner stops while every package stays
                // null.
                _uiState.update { it.copy(isLoading = false, errorMessage = "Couldn't load plans: ${error.message}") }
            }
        })
    }

    fun clearError() = _uiState.update { it.copy(errorMessage = null) }

    fun skipPaywall() = MyApplication.logAnalyticsEvent(AnalyticsEvent.PaywallSkipped)

    /**
     * Keeps the tier and swaps only the period: Silver with isMonthly false gives SilverYearly and
     * its yearly package, which is null if billing offered none.
     */
    fun toggleBillingPeriod(isMonthly: Boolean) = _uiState.update {
        val plan = PlanType.of(it.selectedPlan.tier, isMonthly)
        it.copy(isMonthlySelected = isMonthly, selectedPlan = plan, selectedPackage = it.packageFor(plan))
    }

    /**
     * Keeps the current period, so Gold with monthly selected becomes GoldMonthly.
     */
    fun selectPlan(tier: PlanTier) = _uiState.update {
        val plan = PlanType.of(tier, it.isMonthlySelected)
        it.copy(selectedPlan = plan, selectedPackage = it.packageFor(plan))
    }

    fun purchase(activity: Activity) {
        // A snapshot. The error callback later reads selectedPlan from this snapshot, not from the
        // state at the time of the error.
        val state = _uiState.value
        // Ignores a second tap while a purchase is in flight.
        if (state.isPurchasing) return
        // The tap is logged before the package check, so a tap on an unavailable plan is still
        // counted.
        MyApplication.logAnalyticsEvent(
            AnalyticsEvent.PaywallSubscribeTapped,
            Bundle().apply { putString("plan", state.selectedPlan.name) }
        )
        val pkg = state.selectedPackage ?: run {
            _uiState.update { it.copy(errorMessage = "This plan isn't available right now. Please try again later.") }
            return
        }
        // Clears any earlier error and sets the flag that the guard above checks.
        _uiState.update { it.copy(isPurchasing = true, errorMessage = null) }
        Purchases.sharedInstance.purchase(PurchaseParams.Builder(activity, pkg).build(), object : PurchaseCallback {
            override fun onCompleted(storeTransaction: StoreTransaction, customerInfo: CustomerInfo) {
                // A finished store transaction is not enough; premium needs an active entitlement
                // in the returned customer info.
                if (unlockFrom(customerInfo)) {
                    MyApplication.logAnalyticsEvent(AnalyticsEvent.PaywallSubscribeSucceeded)
                    _uiState.update { it.copy(isPurchasing = false, purchaseSuccessful = true) }
                } else {
                    _uiState.update { it.copy(isPurchasing = false, errorMessage = "The purchase did not unlock a plan.") }
                }
            }

            override fun onError(error: PurchasesError, userCancelled: Boolean) {
                // A cancel is logged as a dismissed sheet and leaves no message; any other error
                // is logged with its code and shows error.message.
                val outcome = purchaseErrorOutcome(error, userCancelled, state.selectedPlan)
                MyApplication.logAnalyticsEvent(
                    outcome.event,
                    Bundle().apply { outcome.properties.forEach { (k, v) -> putString(k, v) } }
                )
                _uiState.update {
                    it.copy(isPurchasing = false, errorMessage = if (outcome.showsErrorMessage) error.message else null)
                }
            }
        })
    }

    fun restorePurchases() {
        // Same guard as purchase: a restore already running makes this a no-op.
        if (_uiState.value.isRestoring) return
        MyApplication.logAnalyticsEvent(AnalyticsEvent.PaywallRestoreTapped)
        _uiState.update { it.copy(isRestoring = true, errorMessage = null) }
        Purchases.sharedInstance.restorePurchases(object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {
                if (unlockFrom(customerInfo)) {
                    _uiState.update { it.copy(isRestoring = false, purchaseSuccessful = true) }
                } else {
                    _uiState.update { it.copy(isRestoring = false, errorMessage = "No active purchases found") }
                }
            }

            override fun onError(error: PurchasesError) {
                _uiState.update { it.copy(isRestoring = false, errorMessage = "Failed to restore purchases: ${error.message}") }
            }
        })
    }

    /**
     * Takes premium and the plan from an active entitlement, as Settings' restore does, and stores
     * the plan as the account level. False when billing shows none.
     */
    private fun unlockFrom(customerInfo: CustomerInfo): Boolean {
        // Active entitlements are filtered once more by isActive, and the first one in the map's
        // order is taken.
        val entitlement = customerInfo.entitlements.active.values.firstOrNull { it.isActive } ?: return false
        MyApplication.updatePremiumStatus(true)
        // Kept as product id and plan id joined by a colon, so product "gold" with plan "yearly"
        // gives "gold:yearly".
        MyApplication.currentPlan = "${entitlement.productIdentifier}:${entitlement.productPlanIdentifier}"
        // The account level is written in the background after true is returned. A failure is only
        // logged, so premium stays unlocked on the device.
        viewModelScope.launch {
            try {
                MyApplication.userRepository.updateAccountLevel(MyApplication.currentPlan)
            } catch (e: Exception) {
                SentryLogcatAdapter.w(TAG, "Could not store the account level", e)
            }
        }
        return true
    }

    companion object {
        private const val TAG = "PaywallViewModel"
    }
}

/** The loaded package for [plan], or null when billing offers none. */
internal fun PaywallUiState.packageFor(plan: PlanType): Package? = when (plan) {
    PlanType.BronzeMonthly -> bronzeMonthlyPackage
    PlanType.BronzeYearly -> bronzeYearlyPackage
    PlanType.SilverMonthly -> silverMonthlyPackage
    PlanType.SilverYearly -> silverYearlyPackage
    PlanType.GoldMonthly -> goldMonthlyPackage
    PlanType.GoldYearly -> goldYearlyPackage
}

/** A store product names its tier and, as "monthly" or "yearly"/"annual", its billing period. */
internal fun packageMatches(pkg: Package, type: PlanType): Boolean {
    // Lowercased so matching ignores case: "Silver_Annual" becomes "silver_annual", which holds
    // "silver" and "annual" and so matches SilverYearly.
    val id = pkg.product.id.lowercase()
    val monthly = "month" in id
    val yearly = "year" in id || "annual" in id
    // Substring tests only, with the tier name checked first and then the period that the plan
    // asks for.
    return type.tier.name.lowercase() in id && (if (type.isMonthly) monthly else yearly)
}

/** A cancelled store sheet is no failure to show; every other error is logged and shown. */
internal fun purchaseErrorOutcome(error: PurchasesError, userCancelled: Boolean, plan: PlanType): PurchaseErrorOutcome {
    // Either signal is enough, so a cancel reported only through the flag or only through the code
    // counts as a dismissal.
    val cancelled = userCancelled || error.code == PurchasesErrorCode.PurchaseCancelledError
    return PurchaseErrorOutcome(
        event = if (cancelled) AnalyticsEvent.PaywallPurchaseSheetDismissed else AnalyticsEvent.PaywallSubscribeFailed,
        properties = buildMap {
            put("plan", plan.name)
            if (!cancelled) {
                put("error_code", error.code.name)
                // Uses the underlying store message when there is one and falls back to the SDK
                // message when it is null.
                put("error_message", error.underlyingErrorMessage ?: error.message)
            }
        },
        showsErrorMessage = !cancelled,
    )
}
