/*
 * Coded exceptions for in-app purchase failures, each passing CodedException a fixed code and no
 * cause. Three take the caller's message and the other four carry a fixed one. The module tests
 * expect these codes, such as ERR_USER_CANCELLED, on rejected promises.
 */
package expo.modules.inapppurchases

import expo.modules.kotlin.exception.CodedException

internal class UnknownBillingException(message: String) :
  CodedException("ERR_UNKNOWN_BILLING", message, null)

internal class ProductUnavailableException(message: String) :
  CodedException("ERR_PRODUCT_UNAVAILABLE", message, null)

internal class NetworkBillingException(message: String) :
  CodedException("ERR_NETWORK_BILLING", message, null)

internal class PurchaseNotAllowedException :
  CodedException("ERR_PURCHASE_NOT_ALLOWED", "Purchases are not allowed on this device.", null)

internal class UserCancelledException :
  CodedException("ERR_USER_CANCELLED", "The user cancelled the purchase.", null)

/**
 * beginRefundRequestAsync is expected to reject with this code whatever id it gets.
 */
internal class RefundNotSupportedException :
  CodedException("ERR_REFUND_NOT_SUPPORTED", "Refund requests are not supported on Android.", null)

internal class ProductNotFoundException :
  CodedException("ERR_PRODUCT_NOT_FOUND", "The product was not found.", null)
