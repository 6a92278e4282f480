// Stand-in for expo-splash-screen: remembers the activity that shows the splash screen (there is
// no splash art to draw here).
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var activity: Activity? = null
    private set

  fun registerOnActivity(activity: Activity) {
    this.activity = activity
  }
}
