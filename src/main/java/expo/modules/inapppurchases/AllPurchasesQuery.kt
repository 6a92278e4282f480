/*
 * Resolves the promise with module.queryAllPurchases() once module.ensureConnected() returns; any
 * exception instead goes to module.rejectWithException.
 */
package expo.modules.inapppurchases

import expo.modules.kotlin.Promise

private class AllPurchasesQuery(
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
