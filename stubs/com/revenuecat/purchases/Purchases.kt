// Stand-in for RevenueCat's Purchases SDK (com.revenuecat:purchases): no store here, so every user is unpaid.
package com.revenuecat.purchases

import com.revenuecat.purchases.interfaces.LogInCallback
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback

/**
 * Answers for the app user it is logged in as. Nobody has an active entitlement and restore finds
 * nothing, unless a test itself granted one with [grantEntitlementForTest].
 */
class Purchases private constructor(var appUserID: String) {

    /**
     * The callback runs before logIn returns, and created only tells whether this process has
     * logged in that id before; the real SDK asks RevenueCat's servers and calls back later.
     */
    fun logIn(newAppUserID: String, callback: LogInCallback) {
        val created = newAppUserID !in knownUsers
        knownUsers += newAppUserID
        appUserID = newAppUserID
        callback.onReceived(customerInfo(), created)
    }

    /**
     * This always succeeds with a fresh anonymous id, even when the current user is already
     * anonymous, where the real SDK reports an error instead.
     */
    fun logOut(callback: ReceiveCustomerInfoCallback? = null) {
        appUserID = anonymousId()
        callback?.onReceived(customerInfo())
    }

    fun getCustomerInfo(callback: ReceiveCustomerInfoCallback) = callback.onReceived(customerInfo())

    fun restorePurchases(callback: ReceiveCustomerInfoCallback) = callback.onReceived(customerInfo())

    /** No store here, so there are no products to offer. */
    fun getOfferings(callback: ReceiveOfferingsCallback) =
        callback.onError(PurchasesError(PurchasesErrorCode.StoreProblemError, "No store on this device"))

    /** No store here, so nothing can be bought. */
    fun purchase(purchaseParams: PurchaseParams, callback: PurchaseCallback) =
        callback.onError(PurchasesError(PurchasesErrorCode.StoreProblemError, "No store on this device"), false)

    private fun customerInfo() = CustomerInfo(EntitlementInfos(grantedForTest[appUserID].orEmpty()))

    companion object {
        private var configured: Purchases? = null
        private val knownUsers = mutableSetOf<String>()
        private val grantedForTest = mutableMapOf<String, Map<String, EntitlementInfo>>()
        private var anonymousCount = 0

        // Anonymous ids here are a running count, not the random ids the real SDK makes.
        private fun anonymousId() = "\$RCAnonymousID:${++anonymousCount}"

        val isConfigured: Boolean get() = configured != null

        val sharedInstance: Purchases
            get() = configured ?: throw UninitializedPropertyAccessException("Purchases.configure was not called")

        fun configure(configuration: PurchasesConfiguration): Purchases =
            Purchases(configuration.appUserID ?: anonymousId()).also { configured = it }

        /** Test hook: gives [appUserID] an active entitlement to [productIdentifier]. */
        internal fun grantEntitlementForTest(appUserID: String, productIdentifier: String, productPlanIdentifier: String?) {
            grantedForTest[appUserID] = mapOf(
                "premium" to EntitlementInfo(true, productIdentifier, productPlanIdentifier),
            )
        }

        /** Test hook: forgets every entitlement a test granted. */
        internal fun resetForTest() = grantedForTest.clear()
    }
}

class PurchasesConfiguration private constructor(val apiKey: String, val appUserID: String?) {
    class Builder(@Suppress("UNUSED_PARAMETER") context: android.content.Context, private val apiKey: String) {
        private var appUserID: String? = null
        fun appUserID(appUserID: String?) = apply { this.appUserID = appUserID }
        fun build() = PurchasesConfiguration(apiKey, appUserID)
    }
}

class CustomerInfo(val entitlements: EntitlementInfos)

class EntitlementInfos(val all: Map<String, EntitlementInfo>) {
    val active: Map<String, EntitlementInfo> get() = all.filterValues { it.isActive }
}

class EntitlementInfo(
    val isActive: Boolean,
    val productIdentifier: String,
    val productPlanIdentifier: String?,
)

class PurchasesError(val code: PurchasesErrorCode, val underlyingErrorMessage: String? = null) {
    val message: String get() = code.description
}

enum class PurchasesErrorCode(val description: String) {
    PurchaseCancelledError("Purchase was cancelled."),
    StoreProblemError("There was a problem with the store."),
}

class Offerings(val current: Offering?)

class Offering(val availablePackages: List<Package>)

class Package(val product: StoreProduct)

class StoreProduct(val id: String, val price: Price)

class StoreTransaction(val productIds: List<String>)

class PurchaseParams private constructor(val activity: android.app.Activity, val storePackage: Package) {
    class Builder(private val activity: android.app.Activity, private val storePackage: Package) {
        fun build() = PurchaseParams(activity, storePackage)
    }
}

class Price(val formatted: String)
