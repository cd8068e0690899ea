// Stand-in for Expo's module runtime (expo-modules-core): a view's event, declared as a property
// delegate. Calling the property sends the view, the property's name and the payload to the host's sink.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher<T> {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): (T) -> Unit =
    { payload -> thisRef.appContext.onViewEvent(thisRef, property.name, payload) }
}

/** An event whose payload is a map. */
fun EventDispatcher() = EventDispatcher<Map<String, Any>>()
