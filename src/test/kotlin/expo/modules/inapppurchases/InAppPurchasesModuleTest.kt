/*
 * Robolectric tests for the Expo in-app purchases module, called through its ModuleHolder by
 * function name, against the BillingClient in stubs and its process-wide BillingStore. Each
 * instance seeds one subscription and one one-time product. After every test, clearStore empties
 * the catalog and purchases and turns paid off, so no test sees another's data. A purchase goes
 * through only once a test sets paid; until then the flow ends cancelled. The tests cover product
 * listing, purchase results and errors, finishing transactions, transaction lists, the
 * subscriptions page, currency formatting, refunds and teardown.
 */
package expo.modules.inapppurchases

import android.content.Intent
import android.net.Uri
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.BillingStore
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.facebook.react.ReactApplication
import com.telririx.prod.await
import com.telririx.prod.reactContext
import com.telririx.prod.startApp
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.Promise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class InAppPurchasesModuleTest {
  private val activity = startApp()
  private val inAppPurchases = activity.reactContext.getNativeModule("InAppPurchases") as ModuleHolder
  private val module = inAppPurchases.module as InAppPurchasesModule

  init {
    // The test expects price 4.99 from these 4_990_000 micros. Only the subscription gets an offer
    // token, so only it has subscriptionOfferDetails.
    BillingStore.catalog += ProductDetails("pro_monthly", ProductType.SUBS, 4_990_000, "$4.99", "USD", "offer-1")
    BillingStore.catalog += ProductDetails("credits_100", ProductType.INAPP, 1_990_000, "$1.99", "USD")
  }

  @After
  fun clearStore() {
    BillingStore.catalog.clear()
    BillingStore.purchases.clear()
    BillingStore.paid = false
  }

  /**
   * await runs the main looper while it waits, and launchBillingFlow posts its result to that
   * looper, so purchases settle only through this wait.
   */
  private fun call(function: String, vararg args: Any?) = inAppPurchases.callAsync(function, *args).await()

  @Suppress("UNCHECKED_CAST")
  private fun buy(productId: String, type: String, options: Map<String, Any?> = emptyMap()) =
    call("purchaseAsync", productId, type, options).value as Map<String, Any?>

  /**
   * Gives the productId of each transaction map, in the order the module lists them.
   */
  private fun productIds(function: String) = (call(function).value as List<*>).map { (it as Map<*, *>)["productId"] }

  @Test
  fun getProductsListsSubscriptionsThenOneTimeProducts() {
    // Results come subscriptions first, then one-time products, not in the requested order
    // credits_100, pro_monthly. INAPP becomes consumable and SUBS becomes autoRenewable.
    assertEquals(
      listOf(
        mapOf("id" to "pro_monthly", "price" to 4.99, "displayPrice" to "$4.99", "currencyCode" to "USD",
          "priceLocaleIdentifier" to "", "type" to "autoRenewable"),
        mapOf("id" to "credits_100", "price" to 1.99, "displayPrice" to "$1.99", "currencyCode" to "USD",
          "priceLocaleIdentifier" to "", "type" to "consumable"),
      ),
      call("getProductsAsync", listOf("credits_100", "pro_monthly")).value,
    )
    // An empty id list resolves to an empty list, not a rejection.
    assertEquals(emptyList<Any>(), call("getProductsAsync", emptyList<String>()).value)
  }

  @Test
  fun purchaseIsCancelledUnpaidAndResolvesPaid() {
    // paid is still false, so the flow posts USER_CANCELED.
    assertEquals("ERR_USER_CANCELLED", call("purchaseAsync", "pro_monthly", ProductType.SUBS, emptyMap<String, Any?>()).code)
    assertEquals("ERR_PRODUCT_UNAVAILABLE", call("purchaseAsync", "nothing", ProductType.SUBS, emptyMap<String, Any?>()).code)

    BillingStore.paid = true
    // purchaseDate is in seconds while purchaseTime is in milliseconds, so the bounds are taken in
    // seconds on both sides of the purchase.
    val before = System.currentTimeMillis() / 1000
    // The appAccountToken option must come back on the purchase as appAccountToken.
    val purchase = buy("pro_monthly", ProductType.SUBS, mapOf("appAccountToken" to "account-1"))
    assertEquals("pro_monthly", purchase["productId"])
    assertEquals("autoRenewable", purchase["productType"])
    assertEquals("account-1", purchase["appAccountToken"])
    assertEquals(BillingStore.purchases.single().purchaseToken, purchase["purchaseToken"])
    assertTrue(purchase["purchaseDate"] as Long in before..System.currentTimeMillis() / 1000)

    val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
    // A purchase update that arrives outside a purchase call must reach JavaScript as one
    // onTransactionUpdate event carrying that purchase.
    module.eventListener = { name, body -> events += name to body }
    // This Purchase is never added to BillingStore, so only the event path runs.
    module.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(Purchase(listOf("credits_100"), "t", 0, null)))
    assertEquals("onTransactionUpdate", events.single().first)
    assertEquals("credits_100", events.single().second!!["productId"])
  }

  @Test
  fun purchaseUpdateErrorsRejectWithTheirCodes() {
    // Each billing response code maps to one coded rejection: BILLING_UNAVAILABLE becomes
    // ERR_PURCHASE_NOT_ALLOWED, and ERROR becomes ERR_UNKNOWN_BILLING.
    mapOf(
      BillingResponseCode.USER_CANCELED to "ERR_USER_CANCELLED",
      BillingResponseCode.ITEM_UNAVAILABLE to "ERR_PRODUCT_UNAVAILABLE",
      BillingResponseCode.NETWORK_ERROR to "ERR_NETWORK_BILLING",
      BillingResponseCode.BILLING_UNAVAILABLE to "ERR_PURCHASE_NOT_ALLOWED",
      BillingResponseCode.ERROR to "ERR_UNKNOWN_BILLING",
    ).forEach { (responseCode, code) ->
      val promise = com.facebook.react.bridge.Promise()
      // pendingPromise is set directly and wraps a bridge Promise, so the test can read the
      // rejection code from it.
      module.pendingPromise = Promise(promise)
      module.onPurchasesUpdated(BillingResult(responseCode), null)
      assertEquals(code, promise.code)
      // Rejecting must also clear pendingPromise.
      assertNull(module.pendingPromise)
    }
  }

  @Test
  fun finishConsumesCreditsAndAcknowledgesOthers() {
    BillingStore.paid = true
    val credits = buy("credits_100", ProductType.INAPP)
    val subscription = buy("pro_monthly", ProductType.SUBS)
    // Finishing credits_100 consumes it, and consumeAsync removes it from BillingStore; finishing
    // pro_monthly acknowledges it.
    assertNull(call("finishTransactionAsync", credits["id"]).code)
    assertNull(call("finishTransactionAsync", subscription["id"]).code)
    // So only the subscription is left, and it is acknowledged.
    assertTrue(BillingStore.purchases.single().run { products == listOf("pro_monthly") && isAcknowledged })
    // An id that matches no purchase still resolves without a code.
    assertNull(call("finishTransactionAsync", 999.0).code)
  }

  @Test
  fun transactionsListThePurchasesAndTheUnfinished() {
    // With no purchases yet, all three lists are empty.
    for (function in listOf("currentEntitlementsAsync", "allTransactionsAsync", "unfinishedTransactionsAsync")) {
      assertEquals(emptyList<Any>(), productIds(function))
    }
    BillingStore.paid = true
    buy("credits_100", ProductType.INAPP)
    // Only the subscription is finished, so credits_100 is the one unfinished transaction, while
    // both appear in entitlements and in all transactions, subscriptions first.
    call("finishTransactionAsync", buy("pro_monthly", ProductType.SUBS)["id"])
    assertEquals(listOf("pro_monthly", "credits_100"), productIds("currentEntitlementsAsync"))
    assertEquals(listOf("pro_monthly", "credits_100"), productIds("allTransactionsAsync"))
    assertEquals(listOf("credits_100"), productIds("unfinishedTransactionsAsync"))
  }

  @Test
  fun showManageSubscriptionsOpensTheStorePage() {
    assertNull(call("showManageSubscriptionsAsync").code)
    val intent = shadowOf(activity.application).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals(Uri.parse("https://play.google.com/store/account/subscriptions"), intent.data)
    // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
    // activity, so the flag is checked.
    assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun formatCurrencyFormatsAndFallsBack() {
    // The lower-case code usd is accepted; for the unknown code xyz the result falls back to the
    // code followed by the number.
    assertEquals("$9.99", inAppPurchases.call("formatCurrency", 9.99, "en-US", "usd"))
    assertEquals("xyz9.99", inAppPurchases.call("formatCurrency", 9.99, "en-US", "xyz"))
  }

  @Test
  fun refundRequestsAreRejected() {
    assertEquals("ERR_REFUND_NOT_SUPPORTED", call("beginRefundRequestAsync", 1.0).code)
  }

  @Test
  fun destroyingTheHostEndsTheConnectionAndTheCalls() {
    // The first call connects the billing client.
    call("currentEntitlementsAsync")
    assertTrue(module.billingClient.isReady)
    (activity.application as ReactApplication).reactHost.destroy()
    assertFalse(module.billingClient.isReady)
    val late = inAppPurchases.callAsync("currentEntitlementsAsync")
    // A call made after teardown must not settle within 200 ms.
    assertFalse(late.settled.await(200, TimeUnit.MILLISECONDS))
  }
}
