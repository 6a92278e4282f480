// Stand-ins for Expo's module runtime (expo-modules-core): the context that modules share, the
// holder that JavaScript (here, the caller) reaches a module through by name, and Expo's promise.
// The holder calls a function or sets a view prop by name with plain values (strings, numbers,
// lists, maps), converted to the types that the module's definition declares.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import kotlin.reflect.KClass

class AppContext(private val reactApplicationContext: ReactApplicationContext) {
  val reactContext: Context?
    get() = reactApplicationContext

  val currentActivity: Activity?
    get() = reactApplicationContext.currentActivity
}

class ModuleHolder(appContext: AppContext, val module: Module) : NativeModule {
  init {
    module.appContext = appContext
  }

  val definition = module.definition()

  override fun getName() = definition.name

  override fun invalidate() {
    definition.onDestroy?.invoke()
  }

  /** Calls a Function and returns its result. */
  fun call(function: String, vararg args: Any?): Any? = definition.functions.getValue(function)(args.toList())

  /** Calls an AsyncFunction; JavaScript awaits the promise that it returns. */
  fun callAsync(function: String, vararg args: Any?) = com.facebook.react.bridge.Promise().also {
    definition.asyncFunctions.getValue(function)(args.toList(), Promise(it))
  }

  fun createView(context: Context): View = definition.view!!.create(context, module.appContext)

  fun setProp(view: View, name: String, value: Any?) = definition.view!!.props.getValue(name)(view, value)
}

class Promise(private val promise: com.facebook.react.bridge.Promise) {
  fun resolve(value: Any?) = promise.resolve(value)

  fun reject(exception: CodedException) = promise.reject(exception.code, exception.message, exception)
}

/** Turns a plain JavaScript value into the declared type: numbers to Int or Double, a map to a Record. */
fun convert(value: Any?, type: KClass<*>): Any? = when {
  type == Int::class -> (value as Number).toInt()
  type == Double::class -> (value as Number).toDouble()
  Record::class.java.isAssignableFrom(type.java) -> type.java.getDeclaredConstructor().newInstance().also { record ->
    type.java.declaredFields.filter { it.isAnnotationPresent(Field::class.java) }.forEach {
      it.isAccessible = true
      it.set(record, convert((value as Map<*, *>)[it.name], it.type.kotlin))
    }
  }
  else -> value
}
