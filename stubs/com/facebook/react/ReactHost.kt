// Stand-ins for React Native's application side: ReactApplication, ReactHost, ReactPackage and the
// entry point that loads React Native. The host builds a ReactApplicationContext and the native
// modules of every package; JavaScript (here, the caller) finds a module by name.
package com.facebook.react

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

object ReactNativeApplicationEntryPoint {
  /** The release level React Native was loaded with; null until it is loaded. */
  var loadedReleaseLevel: ReleaseLevel? = null
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    loadedReleaseLevel = DefaultNewArchitectureEntryPoint.releaseLevel
  }
}

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactApplicationContext? = null
    private set

  fun start(activity: Activity) {
    checkNotNull(ReactNativeApplicationEntryPoint.loadedReleaseLevel) { "React Native is not loaded" }
    val reactContext = currentReactContext ?: ReactApplicationContext(context).also { created ->
      created.nativeModules = packages.flatMap { it.createNativeModules(created) }.associateBy { it.getName() }
      currentReactContext = created
    }
    reactContext.currentActivity = activity
  }

  fun destroy() {
    currentReactContext?.nativeModules?.values?.forEach { it.invalidate() }
    currentReactContext = null
  }
}
