package com.velnevo.video_analysis_tool.subscription

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.LogInCallback
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * The premium state behind MyApplication's premium members: one flag, set from the billing answer
 * or from the stored account level, and the plan it came with.
 */
object SubscriptionStatus {
    private const val TAG = "SubscriptionStatus"

    private val premium = MutableStateFlow(false)
    val premiumFlow: StateFlow<Boolean> = premium.asStateFlow()

    var isPremium: Boolean
        get() = premium.value
        set(value) {
            premium.value = value
        }

    /** The plan as stored in the account level: a tier name or "productIdentifier:planIdentifier". */
    var currentPlan: String = ""

    /**
     * Logs billing in as [userId] and asks for an active entitlement; sets the premium state and,
     * when there is one, the plan. A billing error counts as not subscribed.
     */
    suspend fun check(userId: String): Boolean {
        val info = suspendCancellableCoroutine<CustomerInfo?> { cont ->
            Purchases.sharedInstance.logIn(userId, object : LogInCallback {
                override fun onReceived(customerInfo: CustomerInfo, created: Boolean) = cont.resume(customerInfo)
                override fun onError(error: PurchasesError) {
                    SentryLogcatAdapter.w(TAG, "Could not read the subscription: ${error.message}")
                    cont.resume(null)
                }
            })
        }
        val entitlement = info?.entitlements?.active?.values?.firstOrNull { it.isActive }
        isPremium = entitlement != null
        if (entitlement != null) {
            currentPlan = entitlement.productIdentifier + ":" + entitlement.productPlanIdentifier
        }
        return entitlement != null
    }

    /** Detaches billing from the signed-in user; premium ends with the session. */
    fun logOut() {
        if (Purchases.isConfigured) {
            Purchases.sharedInstance.logOut(object : ReceiveCustomerInfoCallback {
                override fun onReceived(customerInfo: CustomerInfo) {}
                override fun onError(error: PurchasesError) {
                    SentryLogcatAdapter.w(TAG, "Billing logout failed: ${error.message}")
                }
            })
        }
        isPremium = false
        currentPlan = ""
    }
}
