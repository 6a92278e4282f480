/*
 * Robolectric tests that start the app from its launcher intent and check what that start wires
 * up: the main activity and application, the root view's component name, the release level, the
 * splash screen's activity, all three native modules and the forwarding of configuration changes.
 * A second test checks back-press behaviour at API 30 and at the runner's own level. Each test
 * starts its own app through startApp.
 */
package com.telririx.prod

import android.content.res.Configuration
import android.os.Build
import android.view.ViewGroup
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactRootView
import com.facebook.react.common.ReleaseLevel
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ApplicationLifecycleListener
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startsFromTheLauncher() {
    val activity = startApp()
    val rootView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView
    // Only names that the current React context resolves to a module are kept, so a missing module
    // shrinks the list and fails the size check instead of throwing.
    val modules = listOf("RunwayMediaLibrary", "HoleView", "InAppPurchases")
      .filter { activity.reactContext.getNativeModule(it) != null }
    println(
      "Started ${activity.javaClass.simpleName} in ${activity.application.javaClass.simpleName}: " +
        "main component \"${rootView.jsModuleName}\", release level " +
        "${ReactNativeApplicationEntryPoint.loadedReleaseLevel}, modules $modules"
    )

    assertTrue(activity is MainActivity && activity.application is MainApplication)
    assertEquals("main", rootView.jsModuleName)
    assertEquals(ReleaseLevel.STABLE, ReactNativeApplicationEntryPoint.loadedReleaseLevel)
    assertSame(activity, SplashScreenManager.activity)
    assertEquals(3, modules.size)

    val changes = mutableListOf<Configuration>()
    val listener = object : ApplicationLifecycleListener {
      override fun onConfigurationChanged(newConfig: Configuration) {
        changes += newConfig
      }
    }
    // The listeners list is shared by the whole process, so the listener is added only around the
    // call and removed before asserting.
    ApplicationLifecycleDispatcher.listeners += listener
    val newConfig = Configuration(activity.resources.configuration)
    activity.application.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.listeners -= listener
    // Exactly one change must arrive, equal to the configuration passed to the application.
    assertEquals(listOf(newConfig), changes)
  }

  @Test
  fun backPressMovesTheTaskBackOnApi30AndBelowElseFinishes() {
    val sdk = Build.VERSION.SDK_INT
    val old = startApp()
    // SDK_INT is a static field, so it is set to R (API 30) only for the back press and restored
    // in finally for later code.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      old.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    // At API 30 the task moves back and the activity stays alive.
    assertTrue(shadowOf(old).isTaskMovedToBack)
    assertFalse(old.isFinishing)

    // A fresh app at the runner's own level is expected to finish instead and not move its task
    // back.
    val current = startApp()
    current.onBackPressed()
    assertFalse(shadowOf(current).isTaskMovedToBack)
    assertTrue(current.isFinishing)
  }
}
