/*
 * Registers the native view as "HoleView" with CSS-style props. Each "hole" prop value goes to
 * setHole, which rebuilds the cut-out and redraws.
 */
package expo.modules.holeview

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class HoleViewModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("HoleView")

    View(HoleExpoView::class) {
      UseCSSProps()

      Prop("hole") { view: HoleExpoView, hole: HoleRecord ->
        view.setHole(hole.x, hole.y, hole.width, hole.height, hole.borderRadius)
      }
    }
  }
}
