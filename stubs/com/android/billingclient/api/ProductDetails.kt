// Stand-in for Play Billing's product and purchase data (see BillingClient.kt beside it).
package com.android.billingclient.api

/** A catalog entry; a subscription carries one offer, with its token and one pricing phase. */
class ProductDetails(
  val productId: String,
  val productType: String,
  priceAmountMicros: Long,
  formattedPrice: String,
  priceCurrencyCode: String,
  offerToken: String? = null,
) {
  class Price(val priceAmountMicros: Long, val formattedPrice: String, val priceCurrencyCode: String)

  class PricingPhases(val pricingPhaseList: List<Price>)

  class SubscriptionOfferDetails(val offerToken: String, val pricingPhases: PricingPhases)

  private val price = Price(priceAmountMicros, formattedPrice, priceCurrencyCode)

  val oneTimePurchaseOfferDetails = price.takeIf { productType == BillingClient.ProductType.INAPP }

  val subscriptionOfferDetails = offerToken?.let { listOf(SubscriptionOfferDetails(it, PricingPhases(listOf(price)))) }
}

/** A purchase as the store holds it; acknowledging gives a new, acknowledged copy. */
data class Purchase(
  val products: List<String>,
  val purchaseToken: String,
  val purchaseTime: Long,
  private val obfuscatedAccountId: String?,
  val isAcknowledged: Boolean = false,
  val purchaseState: Int = PurchaseState.PURCHASED,
) {
  object PurchaseState {
    const val PURCHASED = 1
  }

  class AccountIdentifiers(val obfuscatedAccountId: String?)

  val accountIdentifiers = obfuscatedAccountId?.let { AccountIdentifiers(it) }
}
