// Stand-ins for Expo's views: the base view of a module's View and the builder of its props.
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.convert
import kotlin.reflect.KClass

open class ExpoView(context: Context, val appContext: AppContext) : FrameLayout(context)

class ViewDefinitionBuilder<T : View>(private val viewClass: KClass<T>) {
  val props = mutableMapOf<String, (View, Any?) -> Unit>()

  @Suppress("UNCHECKED_CAST")
  inline fun <reified P> Prop(name: String, noinline body: (T, P) -> Unit) {
    props[name] = { view, value -> body(view as T, convert(value, P::class) as P) }
  }

  fun create(context: Context, appContext: AppContext): View =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)
}
