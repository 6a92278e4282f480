/*
 * Renders a HoleView that holds a full-size red child into a 100 by 100 bitmap and checks that the
 * hole prop clears a rounded rectangle to transparent while the rest stays red. The mdpi qualifier
 * makes 1 dp one pixel, so hole values map straight to pixels, and native graphics mode makes real
 * drawing reach the bitmap.
 */
package expo.modules.holeview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import com.telririx.prod.reactContext
import com.telririx.prod.startApp
import expo.modules.kotlin.ModuleHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "mdpi")
class HoleViewModuleTest {
  @Test
  fun holePropCutsARoundedRectangleOutOfTheChildren() {
    val activity = startApp()
    val holeView = activity.reactContext.getNativeModule("HoleView") as ModuleHolder
    val view = holeView.createView(activity) as ViewGroup
    val child = View(activity).apply { setBackgroundColor(Color.RED) }
    view.addView(child, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    // Each draw measures and lays out the view at exactly 100 by 100 before drawing into a fresh
    // bitmap.
    fun draw(): Bitmap {
      val exactly = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY)
      view.measure(exactly, exactly)
      view.layout(0, 0, 100, 100)
      return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }
    assertEquals(Color.RED, draw().getPixel(30, 30))

    // Ints here and Doubles below must both convert into the record's Double fields.
    holeView.setProp(view, "hole", mapOf("x" to 10, "y" to 10, "width" to 40, "height" to 40, "borderRadius" to 10))
    draw().run {
      // (30,30) lies inside the hole, which spans 10 to 50 on both axes.
      assertEquals(Color.TRANSPARENT, getPixel(30, 30))
      assertEquals(Color.RED, getPixel(10, 10)) // outside the rounded corner
      assertEquals(Color.RED, getPixel(80, 80))
    }

    // A second hole replaces the first: the old area is red again, and only the square from 60 to
    // 90 is cleared, with sharp corners because the radius is 0.
    holeView.setProp(view, "hole", mapOf("x" to 60.0, "y" to 60.0, "width" to 30.0, "height" to 30.0, "borderRadius" to 0.0))
    draw().run {
      assertEquals(Color.RED, getPixel(30, 30))
      assertEquals(Color.TRANSPARENT, getPixel(75, 75))
    }
  }
}
