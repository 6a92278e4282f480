/*
 * Runs one product-details query per product type, SUBS first and then INAPP, and suspends on a
 * cancellable continuation for each. It collects the serialized products from both queries into
 * one list for the promise. Query failures resume with an empty list, while exceptions from
 * connecting or serializing reject the promise through the module.
 */
package expo.modules.inapppurchases

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import expo.modules.kotlin.Promise
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Queries subscription and one-time product details for the given identifiers and
 * resolves the promise with the serialized products. A failed query for one product
 * type contributes no products instead of failing the whole call.
 */
internal class FetchProductsCoroutine(
  private val module: InAppPurchasesModule,
  private val identifiers: List<String>,
  private val promise: Promise
) {
  suspend fun fetch() {
    try {
      module.ensureConnected()
      val all = mutableListOf<Map<String, Any?>>()
      // Every identifier is sent under both types, and results keep this order: subscriptions come
      // before one-time products.
      for (productType in listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP)) {
        val productList = identifiers.map { id ->
          QueryProductDetailsParams.Product.newBuilder()
            .setProductId(id)
            .setProductType(productType)
            .build()
        }
        val params = QueryProductDetailsParams.newBuilder()
          .setProductList(productList)
          .build()
        val res = suspendCancellableCoroutine<List<ProductDetails>> { cont ->
          module.billingClient.queryProductDetailsAsync(
            params,
            object : ProductDetailsResponseListener {
              override fun onProductDetailsResponse(
                result: BillingResult,
                products: MutableList<ProductDetails>
              ) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                  cont.resume(products)
                } else {
                  // Resuming rather than throwing keeps the loop going, so the other type's
                  // products still reach the promise.
                  cont.resume(emptyList())
                }
              }
            }
          )
        }
        for (pd in res) {
          // The loop's current product type is passed with each item, so serialization knows which
          // query found it.
          all.add(module.serializeProduct(pd, productType))
        }
      }
      promise.resolve(all)
    } catch (e: Exception) {
      module.rejectWithException(promise, e)
    }
  }
}
