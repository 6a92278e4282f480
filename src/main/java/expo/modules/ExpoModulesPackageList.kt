package expo.modules

import expo.modules.holeview.HoleViewModule
import expo.modules.inapppurchases.InAppPurchasesModule
import expo.modules.kotlin.modules.Module

// The app's Expo modules, as Expo's autolinking lists them.
object ExpoModulesPackageList {
  fun getModulesList(): List<Class<out Module>> =
    listOf(HoleViewModule::class.java, InAppPurchasesModule::class.java)
}
