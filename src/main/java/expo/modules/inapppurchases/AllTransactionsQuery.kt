/*
 * Same steps as AllPurchasesQuery: after ensureConnected, resolves with queryAllPurchases, and any
 * exception rejects the promise.
 */
package expo.modules.inapppurchases

import expo.modules.kotlin.Promise

private class AllTransactionsQuery(
  private val module: InAppPurchasesModule,
  private val promise: Promise
) {
  suspend fun process() {
    try {
      module.ensureConnected()
      promise.resolve(module.queryAllPurchases())
    } catch (e: Exception) {
      module.rejectWithException(promise, e)
    }
  }
}
