// Stand-in for Expo's module runtime (expo-modules-core): the module definition DSL. It keeps what a
// module declares, so that a host can create the declared view, set its props by name and call its
// async functions by name, a JS number reaching the Int or Double that the function declares.
package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

fun ModuleDefinition(body: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(body)

class ModuleDefinitionData {
  var name: String? = null
    private set
  var view: ViewDefinition<*>? = null
    private set

  fun Name(name: String) {
    this.name = name
  }

  fun <T : View> View(type: KClass<T>, body: ViewDefinition<T>.() -> Unit) {
    view = ViewDefinition(type).apply(body)
  }
}

class ViewDefinition<T : View>(private val type: KClass<T>) {
  val events = mutableListOf<String>()
  val props = mutableMapOf<String, (T, Any?) -> Unit>()
  val functions = mutableMapOf<String, (T, List<Any?>, Promise) -> Unit>()

  fun Events(vararg names: String) {
    events += names
  }

  inline fun <reified P> Prop(name: String, noinline body: (T, P) -> Unit) {
    props[name] = { view, value -> body(view, fromJs(value, typeOf<P>())) }
  }

  fun AsyncFunction(name: String, body: (T, Promise) -> Unit) {
    functions[name] = { view, _, promise -> body(view, promise) }
  }

  inline fun <reified A> AsyncFunction(name: String, noinline body: (T, A, Promise) -> Unit) {
    functions[name] = { view, args, promise -> body(view, fromJs(args.getOrNull(0), typeOf<A>()), promise) }
  }

  inline fun <reified A, reified B> AsyncFunction(name: String, noinline body: (T, A, B, Promise) -> Unit) {
    functions[name] = { view, args, promise ->
      body(view, fromJs(args.getOrNull(0), typeOf<A>()), fromJs(args.getOrNull(1), typeOf<B>()), promise)
    }
  }

  /** Creates the view through its (Context, AppContext) constructor, as the host does. */
  fun createView(context: Context, appContext: AppContext): T =
    type.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  fun setProp(view: View, name: String, value: Any?) = props.getValue(name)(type.java.cast(view), value)

  fun call(view: View, name: String, args: List<Any?>, promise: Promise) =
    functions.getValue(name)(type.java.cast(view), args, promise)
}

/** Converts a JS value to the declared type: a JS number reaches an Int or a Double as declared. */
@Suppress("UNCHECKED_CAST")
@PublishedApi
internal fun <V> fromJs(value: Any?, type: KType): V = when (type.classifier) {
  Int::class -> (value as Number?)?.toInt()
  Double::class -> (value as Number?)?.toDouble()
  else -> value
} as V
