// Stand-ins for React Native's defaults: the delegate with the fabricEnabled flag and the entry
// point that holds the new architecture's settings.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  val fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = true

  /** Has no default: it must be set before React Native loads. */
  lateinit var releaseLevel: ReleaseLevel
}
