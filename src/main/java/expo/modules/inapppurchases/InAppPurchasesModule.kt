/*
 * Connects JavaScript to the Android billing library so it can list products, run purchases,
 * finish transactions and read the user's purchases. Each async function launches a coroutine on
 * an IO scope, calls ensureConnected, then turns the billing library's callbacks into suspensions
 * and resolves a serialized map. A purchase stores its promise and product id in the pending
 * fields, launches the billing flow on the main thread, and is settled later in
 * onPurchasesUpdated; purchases it does not settle are emitted as onTransactionUpdate events.
 * Every purchase handed to JavaScript is registered in purchaseMap under a fresh integer id, and
 * finishTransactionAsync later uses that id to consume or acknowledge the purchase.
 */
package expo.modules.inapppurchases

import android.content.Intent
import android.net.Uri

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class InAppPurchasesModule : Module(), PurchasesUpdatedListener {

  /**
   * SupervisorJob keeps one failed task from cancelling the others, and OnDestroy cancels the
   * whole scope.
   */
  private val moduleScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Hands out the ids passed to JavaScript; incrementAndGet makes the first id 1, and each query
   * gives fresh ids, so one purchase can end up under several ids.
   */
  private val purchaseIdCounter = AtomicInteger(0)
  /**
   * Lets finishTransactionAsync map an id back to its purchase token; an entry is removed only
   * after a successful finish. It is written both from IO coroutines and from the purchases
   * listener.
   */
  internal val purchaseMap = mutableMapOf<Int, Purchase>()
  /**
   * Holds at most one in-flight purchase, so a new purchaseAsync call overwrites an older one.
   * Both fields are volatile because they are read and written on the listener thread and in
   * coroutines.
   */
  @Volatile internal var pendingPromise: Promise? = null
  @Volatile internal var pendingProductId: String? = null

  /**
   * Built on first access, and reactContext must be non-null by then or the !! throws; registering
   * this module as listener routes every billing-flow result to onPurchasesUpdated.
   */
  internal val billingClient: BillingClient by lazy {
    BillingClient.newBuilder(appContext.reactContext!!)
      .setListener(this)
      .enablePendingPurchases(
        PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
      )
      .build()
  }

  override fun definition() = ModuleDefinition {
    Name("InAppPurchases")

    Events("onTransactionUpdate")

    // The scope is cancelled first so running tasks stop before the connection is ended;
    // endConnection is called only when the client reports ready.
    OnDestroy {
      moduleScope.cancel()
      if (billingClient.isReady) {
        billingClient.endConnection()
      }
    }

    // MARK: - Products

    AsyncFunction("getProductsAsync") { productIds: List<String>, promise: Promise ->
      moduleScope.launch {
        try {
          ensureConnected()
          val products = mutableListOf<Map<String, Any>>()
          // An empty id list resolves an empty list without querying.
          if (productIds.isNotEmpty()) {
            // Each id is queried under both types, and a type that does not match returns no
            // details for it. The results list subscriptions first, then one-time products, and
            // the type is passed on so serializeProduct can pick the right price source.
            for (productType in listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP)) {
              val productList = productIds.map { id ->
                QueryProductDetailsParams.Product.newBuilder()
                  .setProductId(id)
                  .setProductType(productType)
                  .build()
              }
              val params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()
              // The billing result is ignored here; only the returned details list is used.
              val detailsList = suspendCancellableCoroutine<List<ProductDetails>> { cont ->
                billingClient.queryProductDetailsAsync(params) { _, productDetailsList ->
                  cont.resume(productDetailsList)
                }
              }
              detailsList.forEach { details ->
                products.add(serializeProduct(details, productType))
              }
            }
          }
          promise.resolve(products)
        } catch (e: Exception) {
          rejectWithException(promise, e)
        }
      }
    }

    // MARK: - Purchases

    AsyncFunction("purchaseAsync") { productId: String, productType: String, options: Map<String, Any?>, promise: Promise ->
      moduleScope.launch {
        try {
          ensureConnected()
          val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
              listOf(
                QueryProductDetailsParams.Product.newBuilder()
                  .setProductId(productId)
                  .setProductType(productType)
                  .build()
              )
            )
            .build()
          // Only the first returned details entry is used; an empty list rejects the promise as
          // unavailable.
          val details = suspendCancellableCoroutine<List<ProductDetails>> { cont ->
            billingClient.queryProductDetailsAsync(params) { _, productDetailsList ->
              cont.resume(productDetailsList)
            }
          }.firstOrNull() ?: throw ProductUnavailableException("Product not found: $productId")

          val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
          // For a subscription the first offer's token is attached; one-time products have no
          // subscription offers, so no token is set.
          details.subscriptionOfferDetails?.firstOrNull()?.offerToken?.let {
            productDetailsParams.setOfferToken(it)
          }
          val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productDetailsParams.build()))
          (options["appAccountToken"] as? String)?.let { flowParams.setObfuscatedAccountId(it) }

          // The billing flow needs a foreground activity; without one the promise is rejected
          // before any pending state is set.
          val activity = appContext.currentActivity
            ?: throw UnknownBillingException("No current activity")

          // The result arrives in onPurchasesUpdated.
          pendingPromise = promise
          pendingProductId = productId
          // The pending fields are set before launch so the listener can match the result even if
          // it arrives at once, and the flow is launched on the main thread.
          val result = withContext(Dispatchers.Main) {
            billingClient.launchBillingFlow(activity, flowParams.build())
          }
          // Only an immediate non-OK launch result rejects here, and only if this promise is still
          // the pending one. On OK the promise stays pending until onPurchasesUpdated settles it.
          if (result.responseCode != BillingClient.BillingResponseCode.OK && pendingPromise == promise) {
            pendingPromise = null
            pendingProductId = null
            promise.reject(UnknownBillingException("Purchase failed (${result.responseCode}): ${result.debugMessage}"))
          }
        } catch (e: Exception) {
          rejectWithException(promise, e)
        }
      }
    }

    // An unknown or already-finished id resolves null, so repeating a finish call does not fail.
    AsyncFunction("finishTransactionAsync") { id: Int, promise: Promise ->
      val purchase = purchaseMap[id]
      if (purchase == null) {
        promise.resolve(null)
        return@AsyncFunction
      }
      moduleScope.launch {
        try {
          ensureConnected()
          val productId = purchase.products.firstOrNull() ?: ""
          // Purchases whose first product id contains "credits" are consumed so they can be bought
          // again, and others are acknowledged if not yet acknowledged. For example, an id like
          // "pack_credits_100" is consumed, "pro_monthly" is acknowledged once, and an
          // already-acknowledged purchase gets a null result and counts as success.
          val billingResult: BillingResult? = when {
            productId.contains("credits") -> {
              val params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
              suspendCancellableCoroutine<BillingResult> { cont ->
                billingClient.consumeAsync(params) { result, _ -> cont.resume(result) }
              }
            }
            !purchase.isAcknowledged -> {
              val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
              suspendCancellableCoroutine<BillingResult> { cont ->
                billingClient.acknowledgePurchase(params) { result -> cont.resume(result) }
              }
            }
            else -> null
          }
          // On failure the entry stays in purchaseMap, so the same id can be finished again later.
          if (billingResult != null && billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            promise.reject(UnknownBillingException("Finishing transaction failed (${billingResult.responseCode}): ${billingResult.debugMessage}"))
            return@launch
          }
          purchaseMap.remove(id)
          promise.resolve(null)
        } catch (e: Exception) {
          rejectWithException(promise, e)
        }
      }
    }

    // Resolves with every owned purchase of both types, each under a new id.
    AsyncFunction("currentEntitlementsAsync") { promise: Promise ->
      moduleScope.launch {
        try {
          ensureConnected()
          promise.resolve(queryAllPurchases())
        } catch (e: Exception) {
          rejectWithException(promise, e)
        }
      }
    }

    // Returns the same data as currentEntitlementsAsync.
    AsyncFunction("allTransactionsAsync") { promise: Promise ->
      moduleScope.launch {
        try {
          ensureConnected()
          promise.resolve(queryAllPurchases())
        } catch (e: Exception) {
          rejectWithException(promise, e)
        }
      }
    }

    // Resolves only the purchases that isUnfinishedPurchase accepts.
    AsyncFunction("unfinishedTransactionsAsync") { promise: Promise ->
      moduleScope.launch {
        try {
          ensureConnected()
          promise.resolve(queryUnfinishedPurchases())
        } catch (e: Exception) {
          rejectWithException(promise, e)
        }
      }
    }

    AsyncFunction("showManageSubscriptionsAsync") { promise: Promise ->
      val uri = Uri.parse("https://play.google.com/store/account/subscriptions")
      val intent = Intent(Intent.ACTION_VIEW, uri)
      // Needed because the activity is started from a context rather than an activity; if
      // reactContext is null nothing opens, but the promise still resolves.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      appContext.reactContext?.startActivity(intent)
      promise.resolve(null)
    }

    // Runs synchronously. For example, 4.99 with "en-US" and "usd" uppercases the code to "USD"
    // and formats it by the locale's currency rules; an unknown currency code throws, and the
    // fallback instead joins the code and the amount as "usd4.99".
    Function("formatCurrency") { amount: Double, locale: String, currencyCode: String ->
      try {
        val numberFormat = NumberFormat.getCurrencyInstance(Locale.forLanguageTag(locale))
        val currency = Currency.getInstance(currencyCode.uppercase())
        numberFormat.currency = currency
        numberFormat.format(amount)
      } catch (_: Exception) {
        "$currencyCode$amount"
      }
    }

    // Refunds are not supported here, so the id argument is ignored.
    AsyncFunction("beginRefundRequestAsync") { _: Int, promise: Promise ->
      promise.reject(RefundNotSupportedException())
    }
  }

  // MARK: - PurchasesUpdatedListener

  override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
    // Read once into locals so this callback settles the promise that was pending when it started,
    // even if the fields change later.
    val promise = pendingPromise
    val productId = pendingProductId

    // Every branch other than OK clears the pending state and rejects. When no purchase is
    // pending, for example an update not started by purchaseAsync, only the OK branch has an
    // effect, by emitting events.
    when (billingResult.responseCode) {
      BillingClient.BillingResponseCode.USER_CANCELED -> {
        pendingPromise = null
        pendingProductId = null
        promise?.reject(UserCancelledException())
      }
      BillingClient.BillingResponseCode.OK -> {
        // Cache every purchase; the one matching the pending product settles the
        // pending promise, all others are emitted as transaction updates.
        var resolved = false
        // Matching compares only the first product id of each purchase; a null list adds nothing
        // and falls through to the lookup below.
        purchases?.forEach { purchase ->
          val id = purchaseIdCounter.incrementAndGet()
          purchaseMap[id] = purchase
          if (promise != null && purchase.products.firstOrNull() == productId) {
            pendingPromise = null
            pendingProductId = null
            resolved = true
            promise.resolve(serializePurchase(id, purchase))
          } else {
            sendEvent("onTransactionUpdate", serializePurchase(id, purchase))
          }
        }
        // No matching purchase in the callback: look it up in the user's purchases.
        // The `pendingPromise == promise` checks skip promises that were replaced or
        // settled in the meantime.
        if (!resolved && promise != null) {
          moduleScope.launch {
            if (pendingPromise != promise) return@launch
            // A null pending product id leaves recovered as null, so the promise is rejected.
            val recovered = productId?.let { findPurchaseByProduct(it) }
            if (pendingPromise != promise) return@launch
            pendingPromise = null
            pendingProductId = null
            if (recovered != null) {
              val id = purchaseIdCounter.incrementAndGet()
              purchaseMap[id] = recovered
              promise.resolve(serializePurchase(id, recovered))
            } else {
              // Nothing found: the purchase for the requested product cannot be confirmed.
              promise.reject(UnknownBillingException("Purchase not found: ${productId ?: ""}"))
            }
          }
        }
      }
      // Each group of response codes maps to one exception type: unavailable or ownership
      // problems, connection problems, billing not allowed, and everything else as unknown.
      BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
      BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,
      BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
        pendingPromise = null
        pendingProductId = null
        promise?.reject(ProductUnavailableException("Purchase failed (${billingResult.responseCode}): ${billingResult.debugMessage}"))
      }
      BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
      BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
      BillingClient.BillingResponseCode.NETWORK_ERROR,
      BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> {
        pendingPromise = null
        pendingProductId = null
        promise?.reject(NetworkBillingException("Purchase failed (${billingResult.responseCode}): ${billingResult.debugMessage}"))
      }
      BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
      BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
        pendingPromise = null
        pendingProductId = null
        promise?.reject(PurchaseNotAllowedException())
      }
      else -> {
        pendingPromise = null
        pendingProductId = null
        promise?.reject(UnknownBillingException("Purchase failed (${billingResult.responseCode}): ${billingResult.debugMessage}"))
      }
    }
  }

  /**
   * Query the user's active purchases for a product. Checks both subs and inapp.
   * Used when a successful purchase callback carries no purchase for the pending product.
   */
  private suspend fun findPurchaseByProduct(productId: String): Purchase? {
    for (productType in listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP)) {
      val params = QueryPurchasesParams.newBuilder()
        .setProductType(productType)
        .build()
      val purchases = suspendCancellableCoroutine<List<Purchase>> { cont ->
        billingClient.queryPurchasesAsync(params) { _, purchaseList -> cont.resume(purchaseList) }
      }
      // Unlike the listener, this matches any product in a purchase, not only the first, and
      // returns the first hit, searching subscriptions before one-time products.
      val match = purchases.firstOrNull { productId in it.products }
      if (match != null) return match
    }
    return null
  }

  // ========================================================================
  // MARK: - Private Helpers
  // ========================================================================

  internal suspend fun ensureConnected() {
    // Skips connecting when the client is already connected.
    if (billingClient.isReady) return

    suspendCancellableCoroutine<Unit> { continuation ->
      billingClient.startConnection(object : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
          // The listener can fire again after setup, for example on a later disconnect, and a
          // continuation may be resumed only once, so inactive continuations are ignored.
          if (!continuation.isActive) return
          if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            continuation.resume(Unit)
          } else {
            continuation.resumeWithException(
              NetworkBillingException("Billing setup failed (${billingResult.responseCode}): ${billingResult.debugMessage}")
            )
          }
        }

        // A disconnect after a successful setup is ignored here; the next call sees isReady false
        // and reconnects.
        override fun onBillingServiceDisconnected() {
          if (continuation.isActive) {
            continuation.resumeWithException(NetworkBillingException("Billing service disconnected"))
          }
        }
      })
    }
  }

  /**
   * Queries each given type in order and registers every returned purchase under a fresh id before
   * serializing it.
   */
  private suspend fun queryPurchasesForTypes(
    productTypes: List<String>
  ): List<Map<String, Any?>> {
    val results = mutableListOf<Map<String, Any?>>()
    for (productType in productTypes) {
      val params = QueryPurchasesParams.newBuilder()
        .setProductType(productType)
        .build()
      val purchases = suspendCancellableCoroutine<List<Purchase>> { cont ->
        billingClient.queryPurchasesAsync(params) { _, purchaseList -> cont.resume(purchaseList) }
      }
      purchases.forEach { purchase ->
        val id = purchaseIdCounter.incrementAndGet()
        purchaseMap[id] = purchase
        results.add(serializePurchase(id, purchase))
      }
    }
    return results
  }

  internal suspend fun queryAllPurchases(): List<Map<String, Any?>> {
    return queryPurchasesForTypes(
      listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP)
    )
  }

  /**
   * A purchase with no product, or in any state other than PURCHASED (such as pending), is never
   * unfinished. A "credits" purchase counts as unfinished until it is consumed, and any other
   * purchase until it is acknowledged.
   */
  private fun isUnfinishedPurchase(purchase: Purchase): Boolean {
    val productId = purchase.products.firstOrNull() ?: return false
    if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return false
    return if (productId.contains("credits")) {
      true // consumables are unfinished while PURCHASED
    } else {
      !purchase.isAcknowledged
    }
  }

  /**
   * Same loop as queryPurchasesForTypes, but purchases are filtered before they get ids, so
   * filtered-out purchases never enter purchaseMap.
   */
  internal suspend fun queryUnfinishedPurchases(): List<Map<String, Any?>> {
    val results = mutableListOf<Map<String, Any?>>()
    for (productType in listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP)) {
      val params = QueryPurchasesParams.newBuilder()
        .setProductType(productType)
        .build()
      val purchases = suspendCancellableCoroutine<List<Purchase>> { cont ->
        billingClient.queryPurchasesAsync(params) { _, purchaseList -> cont.resume(purchaseList) }
      }
      purchases.filter { isUnfinishedPurchase(it) }.forEach { purchase ->
        val id = purchaseIdCounter.incrementAndGet()
        purchaseMap[id] = purchase
        results.add(serializePurchase(id, purchase))
      }
    }
    return results
  }

  // ========================================================================
  // MARK: - Serialization
  // ========================================================================

  internal fun serializeProduct(details: ProductDetails, productType: String): Map<String, Any> {
    val price: Double
    val displayPrice: String
    val currencyCode: String

    // A subscription's price comes from the first pricing phase of its first offer, and a one-time
    // product's from its one-time offer. Micros are divided by one million, so 4_990_000 becomes
    // 4.99, and a missing offer gives 0.0.
    if (productType == BillingClient.ProductType.SUBS) {
      val pricingPhase = details.subscriptionOfferDetails
        ?.firstOrNull()
        ?.pricingPhases
        ?.pricingPhaseList
        ?.firstOrNull()

      price = (pricingPhase?.priceAmountMicros ?: 0L) / 1_000_000.0
      displayPrice = pricingPhase?.formattedPrice ?: ""
      currencyCode = pricingPhase?.priceCurrencyCode ?: ""
    } else {
      val oneTimeOffer = details.oneTimePurchaseOfferDetails
      price = (oneTimeOffer?.priceAmountMicros ?: 0L) / 1_000_000.0
      displayPrice = oneTimeOffer?.formattedPrice ?: ""
      currencyCode = oneTimeOffer?.priceCurrencyCode ?: ""
    }

    // Subscriptions are labelled autoRenewable, and every other type is labelled consumable.
    return mapOf(
      "id" to details.productId,
      "price" to price,
      "displayPrice" to displayPrice,
      "currencyCode" to currencyCode,
      "priceLocaleIdentifier" to "",
      "type" to if (productType == BillingClient.ProductType.SUBS) "autoRenewable" else "consumable"
    )
  }

  private fun serializePurchase(id: Int, purchase: Purchase): Map<String, Any?> {
    val productId = purchase.products.firstOrNull() ?: ""
    // The same "credits" substring rule is used in finishTransactionAsync and
    // isUnfinishedPurchase, so all three must change together.
    val isConsumable = productId.contains("credits")
    // Integer division truncates, so 1_234_567 ms becomes 1_234 s.
    val purchaseDate = purchase.purchaseTime / 1000 // ms to epoch seconds

    // originalId repeats id, and originalPurchaseDate repeats purchaseDate.
    return mapOf(
      "id" to id,
      "originalId" to id,
      "productId" to productId,
      "productType" to if (isConsumable) "consumable" else "autoRenewable",
      "appAccountToken" to purchase.accountIdentifiers?.obfuscatedAccountId,
      "purchaseDate" to purchaseDate,
      "environment" to "Production",
      "originalPurchaseDate" to purchaseDate,
      "purchaseToken" to purchase.purchaseToken
    )
  }

  // ========================================================================
  // MARK: - Error Handling
  // ========================================================================

  internal fun rejectWithException(promise: Promise, e: Exception) {
    // CodedExceptions pass through with their own codes; any other exception is wrapped as
    // unknown, using its message or a fixed fallback text.
    if (e is CodedException) {
      promise.reject(e)
    } else {
      promise.reject(UnknownBillingException(e.message ?: "Unknown error"))
    }
  }
}
