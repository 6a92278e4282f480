// Stand-in for React Native's ReactActivityDelegate: starts the application's React host and shows
// a root view for the main component (no JavaScript runs here).
package com.facebook.react

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout

open class ReactActivityDelegate(private val activity: ReactActivity, val mainComponentName: String?) {
  open fun onCreate(savedInstanceState: Bundle?) {
    (activity.application as ReactApplication).reactHost.start(activity)
    activity.setContentView(ReactRootView(activity, mainComponentName))
  }
}

/** The view that the main component renders into. */
class ReactRootView(context: Context, val jsModuleName: String?) : FrameLayout(context)
