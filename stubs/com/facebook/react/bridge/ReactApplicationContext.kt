// Stand-ins for React Native's bridge: the application's React context, the native module types
// and the promise that JavaScript awaits.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import java.util.concurrent.CountDownLatch

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
  internal var nativeModules: Map<String, NativeModule> = emptyMap()

  fun getNativeModule(name: String): NativeModule? = nativeModules[name]
}

interface NativeModule {
  fun getName(): String

  /** Called when the host is destroyed. */
  fun invalidate() {}
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule

/** Settles once, as a JavaScript promise does; the caller waits on [settled]. */
class Promise {
  val settled = CountDownLatch(1)
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  fun resolve(value: Any?) = settle { this.value = value }

  fun reject(code: String, message: String?, throwable: Throwable? = null) = settle {
    this.code = code
    this.message = message
  }

  private fun settle(set: () -> Unit) = synchronized(this) {
    if (settled.count > 0) {
      set()
      settled.countDown()
    }
  }
}
