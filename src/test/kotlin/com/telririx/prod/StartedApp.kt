package com.telririx.prod

import android.app.Activity
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

// Starts the app as Android does: the launcher activity that the manifest names, in its application.
fun startApp(): Activity {
  val application = RuntimeEnvironment.getApplication()
  val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
  @Suppress("UNCHECKED_CAST")
  val activityClass = Class.forName(launch.component!!.className) as Class<out Activity>
  return Robolectric.buildActivity(activityClass, launch).setup().get()
}

val Activity.reactContext: ReactApplicationContext
  get() = (application as ReactApplication).reactHost.currentReactContext!!

// Waits as JavaScript does for a promise, running the main thread's work meanwhile.
fun Promise.await(): Promise {
  repeat(500) {
    if (settled.await(10, TimeUnit.MILLISECONDS)) return this
    shadowOf(Looper.getMainLooper()).idle()
  }
  fail("The promise never settled.")
  return this
}
