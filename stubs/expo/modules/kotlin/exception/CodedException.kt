// Stand-in for Expo's CodedException: an exception with the code that JavaScript's error receives.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
