/*
 * Finalizes one Play Billing purchase: one whose first product id contains "credits" is consumed,
 * any other not-yet-acknowledged purchase is acknowledged, and an already acknowledged one is left
 * alone. Each billing callback is bridged into a suspension with suspendCancellableCoroutine, so
 * process() waits for the store's answer before removing the transactionId entry from
 * module.purchaseMap and resolving the promise with null.
 */
package expo.modules.inapppurchases

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import expo.modules.kotlin.Promise
import kotlinx.coroutines.suspendCancellableCoroutine

private class PurchaseFinalizer(
  private val module: InAppPurchasesModule,
  private val purchase: Purchase,
  private val transactionId: Int,
  private val promise: Promise
) {
  suspend fun process() {
    try {
      module.ensureConnected()

      // Only the first product id is checked; a purchase with no products gives null here and
      // falls through to the acknowledge branch.
      if (purchase.products.firstOrNull()?.contains("credits") == true) {
        val consumeParams = ConsumeParams.newBuilder()
          .setPurchaseToken(purchase.purchaseToken)
          .build()
        // A non-OK response code resumes with UnknownBillingException, which the catch below turns
        // into a rejection; the token passed to the callback is ignored.
        suspendCancellableCoroutine<Unit> { continuation ->
          module.billingClient.consumeAsync(consumeParams) { result, _ ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
              continuation.resumeWith(Result.success(Unit))
            } else {
              continuation.resumeWith(
                Result.failure(
                  UnknownBillingException("consumeAsync failed: ${result.debugMessage}")
                )
              )
            }
          }
        }
      } else if (!purchase.isAcknowledged) {
        val ackParams = AcknowledgePurchaseParams.newBuilder()
          .setPurchaseToken(purchase.purchaseToken)
          .build()
        suspendCancellableCoroutine<Unit> { continuation ->
          module.billingClient.acknowledgePurchase(
            ackParams,
            object : AcknowledgePurchaseResponseListener {
              override fun onAcknowledgePurchaseResponse(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                  continuation.resumeWith(Result.success(Unit))
                } else {
                  continuation.resumeWith(
                    Result.failure(
                      UnknownBillingException("acknowledgePurchase failed: ${result.debugMessage}")
                    )
                  )
                }
              }
            }
          )
        }
      }

      // Reached only when finalizing succeeded or was not needed, so a failed consume or
      // acknowledge leaves the purchaseMap entry in place.
      module.purchaseMap.remove(transactionId)
      promise.resolve(null)
    } catch (e: Exception) {
      module.rejectWithException(promise, e)
    }
  }
}
