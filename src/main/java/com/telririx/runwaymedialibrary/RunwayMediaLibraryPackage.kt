/*
 * Gives React Native a list holding one RunwayMediaLibraryModule, built with the application
 * context it is handed.
 */
package com.telririx.runwaymedialibrary

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class RunwayMediaLibraryPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(RunwayMediaLibraryModule(reactContext))
}
