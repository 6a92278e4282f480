/*
 * Draws this view's children everywhere except inside one rounded rectangle. setHole converts its
 * dp inputs into a pixel Path kept in holePath and requests a redraw. dispatchDraw clips that path
 * out only while the children draw. Before setHole is first called, holePath is null and children
 * draw without clipping.
 */
package expo.modules.holeview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

class HoleExpoView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private var holePath: Path? = null

  init {
    setLayerType(LAYER_TYPE_HARDWARE, null)
  }

  fun setHole(x: Double, y: Double, width: Double, height: Double, borderRadius: Double) {
    buildHolePath(x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat(), borderRadius.toFloat())
  }

  // Builds the rounded rectangle (given in dp) that is cut out of the view.
  private fun buildHolePath(x: Float, y: Float, width: Float, height: Float, borderRadius: Float) {
    // A fresh Path on every call replaces the previous hole instead of adding a second one.
    holePath = Path()
    holePath!!.addRoundRect(
      RectF(dpToPx(x), dpToPx(y), dpToPx(x + width), dpToPx(y + height)),
      dpToPx(borderRadius),
      dpToPx(borderRadius),
      Path.Direction.CW
    )
    invalidate()
  }

  // Children are drawn everywhere except inside the hole.
  override fun dispatchDraw(canvas: Canvas) {
    val saveCount = canvas.save()
    holePath?.let { canvas.clipOutPath(it) }
    super.dispatchDraw(canvas)
    // Restoring to the saved count keeps the clip from affecting anything drawn after the
    // children.
    canvas.restoreToCount(saveCount)
  }

  private fun dpToPx(dp: Float): Float {
    // For example, at density 2.0 a 10 dp border radius becomes 20 px.
    return dp * resources.displayMetrics.density
  }
}
