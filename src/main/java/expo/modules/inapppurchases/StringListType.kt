/*
 * Returns the reflected KType of List<String>, computed on each invocation.
 */
package expo.modules.inapppurchases

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private val StringListType: () -> KType =
  { typeOf<List<String>>() }
