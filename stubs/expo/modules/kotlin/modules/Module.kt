// Stand-ins for Expo's Module and its ModuleDefinition builder: a module's name, events, functions,
// view and OnDestroy, kept for the ModuleHolder that calls them by name.
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.convert
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass

abstract class Module {
  lateinit var appContext: AppContext

  /** JavaScript's listener for this module's events. */
  var eventListener: ((name: String, body: Map<String, Any?>?) -> Unit)? = null

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    eventListener?.invoke(name, body)
  }
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, (List<Any?>) -> Any?>,
  val asyncFunctions: Map<String, (List<Any?>, Promise) -> Unit>,
  val view: ViewDefinitionBuilder<*>?,
  val onDestroy: (() -> Unit)?,
)

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).run {
    ModuleDefinitionData(name, events, functions, asyncFunctions, view, onDestroy)
  }

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  var name = ""
  val events = mutableListOf<String>()
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  var view: ViewDefinitionBuilder<*>? = null
  var onDestroy: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    asyncFunctions[name] = { _, promise -> body(promise) }
  }

  /**
   * Arguments are read by position with no check of their count, so a call with too few fails with
   * an index error; Expo itself checks the count and raises its own coded exception.
   */
  inline fun <reified P0> AsyncFunction(name: String, noinline body: (P0, Promise) -> Unit) {
    asyncFunctions[name] = { args, promise -> body(convert(args[0], P0::class) as P0, promise) }
  }

  inline fun <reified P0, reified P1, reified P2> AsyncFunction(name: String, noinline body: (P0, P1, P2, Promise) -> Unit) {
    asyncFunctions[name] = { args, promise ->
      body(convert(args[0], P0::class) as P0, convert(args[1], P1::class) as P1, convert(args[2], P2::class) as P2, promise)
    }
  }

  /**
   * This stub declares Function only for three arguments, where Expo also offers it for other
   * argument counts.
   */
  inline fun <reified P0, reified P1, reified P2, R> Function(name: String, noinline body: (P0, P1, P2) -> R) {
    functions[name] = { args -> body(convert(args[0], P0::class) as P0, convert(args[1], P1::class) as P1, convert(args[2], P2::class) as P2) }
  }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).apply(body)
  }
}
