/*
 * Returns the reflected KType of Promise, computed on each invocation.
 */
package expo.modules.inapppurchases

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

private val PromiseType: () -> KType =
  { typeOf<Promise>() }
