/*
 * Adapts a consume callback to a suspended coroutine: an OK code resumes it with Unit, and any
 * other code resumes it with an UnknownBillingException holding the debug message.
 */
package expo.modules.inapppurchases

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class ConsumeResponseCallback(private val cont: CancellableContinuation<Unit>) :
  ConsumeResponseListener {
  /**
   * The purchase token passed back here is not used.
   */
  override fun onConsumeResponse(result: BillingResult, token: String) {
    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
      cont.resume(Unit)
    } else {
      cont.resumeWithException(
        UnknownBillingException("consumeAsync failed: ${result.debugMessage}")
      )
    }
  }
}
