/*
 * Drives one purchase. It picks a product type from the id, suspends on a details query, and
 * builds billing flow parameters with an optional offer token and subscription replacement. It
 * then launches the flow on the main thread. Before launching, it stores the promise and product
 * id on the module, so a successful result is settled elsewhere through those shared fields. Any
 * failure along the way rejects the promise, but only while the module still holds that promise as
 * pending.
 */
package expo.modules.inapppurchases

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import expo.modules.kotlin.Promise
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Launches the billing flow for a product. On `BillingResponseCode.OK` the promise
 * is not settled here; this routine only rejects on an immediate launch failure.
 */
internal class PurchaseCoroutine(
  private val module: InAppPurchasesModule,
  private val options: Map<String, Any?>,
  private val productId: String,
  private val appAccountToken: String,
  private val promise: Promise
) {
  suspend fun purchase() {
    try {
      module.ensureConnected()
      val existingPurchaseToken = options["existingPurchaseToken"] as? String
      // A missing or non-numeric option falls back to 2. A Number such as 1.0 from JavaScript is
      // truncated to 1 by toInt.
      val replacementMode =
        (options["replacementMode"] as? Number)?.toInt()
          ?: 2

      // The type is inferred from the id alone: for example, an id like "pack_credits_10" is
      // queried as INAPP and any other id as SUBS.
      val isSubscription = !productId.contains("credits")
      val productType =
        if (isSubscription) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP

      val queryParams: QueryProductDetailsParams =
        QueryProductDetailsParams.newBuilder()
          .setProductList(
            listOf(
              QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(productType)
                .build()
            )
          )
          .build()

      val productDetailsList: List<ProductDetails> =
        suspendCancellableCoroutine { cont ->
          module.billingClient.queryProductDetailsAsync(
            queryParams,
            object : ProductDetailsResponseListener {
              override fun onProductDetailsResponse(
                result: BillingResult,
                productDetailsList: MutableList<ProductDetails>
              ) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                  cont.resume(productDetailsList)
                } else {
                  // Unlike the product fetch, a failed query here aborts the purchase through the
                  // catch below.
                  cont.resumeWithException(
                    UnknownBillingException(
                      "queryProductDetails failed: ${result.debugMessage}"
                    )
                  )
                }
              }
            }
          )
        }

      val productDetails =
        productDetailsList.firstOrNull() ?: throw ProductNotFoundException()

      val offerToken =
        if (isSubscription) {
          // Only the first offer is used. One-time products, and subscriptions with no offers,
          // launch without an offer token.
          productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken
        } else null

      val productParamsBuilder =
        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails)
      if (offerToken != null) {
        productParamsBuilder.setOfferToken(offerToken)
      }

      val billingFlowBuilder =
        BillingFlowParams.newBuilder()
          .setProductDetailsParamsList(listOf(productParamsBuilder.build()))
          .setObfuscatedAccountId(appAccountToken)

      // Replacement applies only to subscriptions; an existingPurchaseToken supplied for a
      // one-time product is ignored.
      if (existingPurchaseToken != null && isSubscription) {
        billingFlowBuilder.setSubscriptionUpdateParams(
          BillingFlowParams.SubscriptionUpdateParams.newBuilder()
            .setOldPurchaseToken(existingPurchaseToken)
            .setSubscriptionReplacementMode(replacementMode)
            .build()
        )
      }

      val billingFlowParams = billingFlowBuilder.build()

      // Record the pending purchase before launching; a failure below clears it again.
      module.pendingProductId = productId
      module.pendingPromise = promise

      val launchResult =
        withContext(Dispatchers.Main) {
          // Launching needs a current Activity on the main thread. If there is none, the exception
          // leaves withContext and reaches the catch, which clears the fields set just above.
          val activity =
            module.appContext.currentActivity
              ?: throw UnknownBillingException("No current Activity available")
          module.billingClient.launchBillingFlow(activity, billingFlowParams)
        }

      // A non-OK launch is thrown as an exception so the catch clears the pending fields and
      // rejects, with the numeric code in the message.
      if (launchResult.responseCode != BillingClient.BillingResponseCode.OK) {
        throw UnknownBillingException(
          "launchBillingFlow failed (${launchResult.responseCode}): ${launchResult.debugMessage}"
        )
      }
      // On OK the promise is not resolved here.
    } catch (e: Exception) {
      // Reject only while this promise is still the pending one.
      if (module.pendingPromise === promise) {
        module.pendingPromise = null
        module.pendingProductId = null
        module.rejectWithException(promise, e)
      }
    }
  }
}
