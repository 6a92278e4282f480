package expo.modules.inapppurchases

import expo.modules.kotlin.Promise

/**
 * Refund requests are not supported on Android; always rejects.
 */
private class RefundUnsupported : (Array<Any?>, Promise) -> Unit {
  /**
   * Empty args, or a null or non-Number first argument, throws here instead of rejecting the
   * promise.
   */
  override fun invoke(args: Array<Any?>, promise: Promise) {
    // The transaction id argument is only checked to be a number.
    (args[0] as Number).toInt()
    promise.reject(
      UnknownBillingException("Refund requests are not supported on Android")
    )
  }
}
