// Stand-in for Google Play Billing's client (com.android.billingclient:billing), which reaches the
// Play Store app over a binder protocol that no machine here has. It answers from BillingStore
// beside it: the products in its catalog and the user's purchases. The store answers unpaid, so a
// purchase flow ends USER_CANCELED; only tests turn on BillingStore.paid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
  object ProductType {
    const val INAPP = "inapp"
    const val SUBS = "subs"
  }

  object BillingResponseCode {
    const val SERVICE_TIMEOUT = -3
    const val FEATURE_NOT_SUPPORTED = -2
    const val SERVICE_DISCONNECTED = -1
    const val OK = 0
    const val USER_CANCELED = 1
    const val SERVICE_UNAVAILABLE = 2
    const val BILLING_UNAVAILABLE = 3
    const val ITEM_UNAVAILABLE = 4
    const val ERROR = 6
    const val ITEM_ALREADY_OWNED = 7
    const val ITEM_NOT_OWNED = 8
    const val NETWORK_ERROR = 12
  }

  class Builder internal constructor() {
    private var listener: PurchasesUpdatedListener? = null

    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

    fun enablePendingPurchases(params: PendingPurchasesParams) = this

    /**
     * Only the listener is checked here; the real builder also throws unless pending purchases
     * were enabled, and enablePendingPurchases here ignores its params.
     */
    fun build() = BillingClient(checkNotNull(listener) { "Please provide a valid listener for purchases updates." })
  }

  var isReady = false
    private set

  /**
   * Becomes ready and reports OK synchronously with no service at all; the real client binds to
   * the Play Store and reports back asynchronously, possibly with an error.
   */
  fun startConnection(listener: BillingClientStateListener) {
    isReady = true
    listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
  }

  fun endConnection() {
    isReady = false
  }

  fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
    val found = params.productList.mapNotNull { wanted ->
      BillingStore.catalog.find { it.productId == wanted.productId && it.productType == wanted.productType }
    }
    listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), found.toMutableList())
  }

  fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
    val purchases = BillingStore.purchases.filter { purchase ->
      BillingStore.catalog.any { it.productId in purchase.products && it.productType == params.productType }
    }
    listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), purchases.toMutableList())
  }

  /** The flow's result reaches the listener on the main thread, after the flow has started. */
  fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
    val products = params.productDetailsParamsList.map { it.productDetails.productId }
    Handler(Looper.getMainLooper()).post {
      if (!BillingStore.paid) {
        listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "The user cancelled."), null)
      } else {
        val purchase = Purchase(products, UUID.randomUUID().toString(), System.currentTimeMillis(), params.obfuscatedAccountId)
        BillingStore.purchases += purchase
        listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
      }
    }
    // Always OK, with no purchase screen, ignoring the activity and offer token; the real call can
    // fail, for example with ITEM_ALREADY_OWNED.
    return BillingResult(BillingResponseCode.OK)
  }

  fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
    val index = BillingStore.purchases.indexOfFirst { it.purchaseToken == params.purchaseToken }
    if (index >= 0) BillingStore.purchases[index] = BillingStore.purchases[index].copy(isAcknowledged = true)
    listener.onAcknowledgePurchaseResponse(ownedResult(index >= 0))
  }

  fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
    val consumed = BillingStore.purchases.removeIf { it.purchaseToken == params.purchaseToken }
    listener.onConsumeResponse(ownedResult(consumed), params.purchaseToken)
  }

  private fun ownedResult(owned: Boolean) =
    if (owned) BillingResult(BillingResponseCode.OK) else BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.")

  companion object {
    // The context is ignored here.
    @JvmStatic
    fun newBuilder(context: Context) = Builder()
  }
}

/** The Play Store's side: the product catalog that the caller fills and the user's purchases. */
object BillingStore {
  val catalog = mutableListOf<ProductDetails>()
  val purchases = mutableListOf<Purchase>()

  /** Unpaid unless a test turns it on. */
  @Volatile var paid = false
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

fun interface PurchasesUpdatedListener {
  fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
  fun onBillingSetupFinished(billingResult: BillingResult)

  fun onBillingServiceDisconnected()
}

fun interface ProductDetailsResponseListener {
  fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: MutableList<ProductDetails>)
}

fun interface PurchasesResponseListener {
  fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
  fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface ConsumeResponseListener {
  fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}
