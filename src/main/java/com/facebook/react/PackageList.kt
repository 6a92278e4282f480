package com.facebook.react

import android.app.Application
import com.telririx.runwaymedialibrary.RunwayMediaLibraryPackage
import expo.modules.ExpoModulesPackage

// The app's React Native packages, as autolinking lists them.
class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(ExpoModulesPackage(), RunwayMediaLibraryPackage())
}
