// Stand-in for Play Billing's request parameters and their builders (see BillingClient.kt beside it).
package com.android.billingclient.api

class BillingFlowParams private constructor(
  val productDetailsParamsList: List<ProductDetailsParams>,
  val obfuscatedAccountId: String?,
  val subscriptionUpdateParams: SubscriptionUpdateParams?,
) {
  class Builder internal constructor() {
    private var productDetailsParamsList = listOf<ProductDetailsParams>()
    private var obfuscatedAccountId: String? = null
    private var subscriptionUpdateParams: SubscriptionUpdateParams? = null

    fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }

    fun setObfuscatedAccountId(id: String) = apply { obfuscatedAccountId = id }

    fun setSubscriptionUpdateParams(params: SubscriptionUpdateParams) = apply { subscriptionUpdateParams = params }

    /**
     * Nothing is checked here; the real build throws when no product details are given.
     */
    fun build() = BillingFlowParams(productDetailsParamsList, obfuscatedAccountId, subscriptionUpdateParams)
  }

  class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String?) {
    class Builder internal constructor() {
      private var productDetails: ProductDetails? = null
      private var offerToken: String? = null

      fun setProductDetails(details: ProductDetails) = apply { productDetails = details }

      fun setOfferToken(token: String) = apply { offerToken = token }

      /**
       * Only productDetails is checked; the real build also requires an offer token for a
       * subscription.
       */
      fun build() = ProductDetailsParams(checkNotNull(productDetails), offerToken)
    }

    companion object {
      @JvmStatic
      fun newBuilder() = Builder()
    }
  }

  class SubscriptionUpdateParams private constructor(val oldPurchaseToken: String?, val replacementMode: Int) {
    class Builder internal constructor() {
      private var oldPurchaseToken: String? = null
      private var replacementMode = 0

      fun setOldPurchaseToken(token: String) = apply { oldPurchaseToken = token }

      fun setSubscriptionReplacementMode(mode: Int) = apply { replacementMode = mode }

      fun build() = SubscriptionUpdateParams(oldPurchaseToken, replacementMode)
    }

    companion object {
      @JvmStatic
      fun newBuilder() = Builder()
    }
  }

  companion object {
    @JvmStatic
    fun newBuilder() = Builder()
  }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
  class Builder internal constructor() {
    private var productList = listOf<Product>()

    fun setProductList(list: List<Product>) = apply { productList = list }

    fun build() = QueryProductDetailsParams(productList)
  }

  class Product private constructor(val productId: String, val productType: String) {
    class Builder internal constructor() {
      private var productId = ""
      private var productType = ""

      fun setProductId(id: String) = apply { productId = id }

      fun setProductType(type: String) = apply { productType = type }

      fun build() = Product(productId, productType)
    }

    companion object {
      @JvmStatic
      fun newBuilder() = Builder()
    }
  }

  companion object {
    @JvmStatic
    fun newBuilder() = Builder()
  }
}

class QueryPurchasesParams private constructor(val productType: String) {
  class Builder internal constructor() {
    private var productType = ""

    fun setProductType(type: String) = apply { productType = type }

    fun build() = QueryPurchasesParams(productType)
  }

  companion object {
    @JvmStatic
    fun newBuilder() = Builder()
  }
}

/** Builds the parameters that name one purchase by its token. */
class PurchaseTokenBuilder<T> internal constructor(private val create: (String) -> T) {
  private var purchaseToken = ""

  fun setPurchaseToken(token: String) = apply { purchaseToken = token }

  /**
   * An unset token builds with an empty string here; the real builders throw when no purchase
   * token is set.
   */
  fun build() = create(purchaseToken)
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
  companion object {
    @JvmStatic
    fun newBuilder() = PurchaseTokenBuilder(::AcknowledgePurchaseParams)
  }
}

class ConsumeParams private constructor(val purchaseToken: String) {
  companion object {
    @JvmStatic
    fun newBuilder() = PurchaseTokenBuilder(::ConsumeParams)
  }
}

class PendingPurchasesParams private constructor() {
  class Builder internal constructor() {
    fun enableOneTimeProducts() = this

    fun build() = PendingPurchasesParams()
  }

  companion object {
    @JvmStatic
    fun newBuilder() = Builder()
  }
}
