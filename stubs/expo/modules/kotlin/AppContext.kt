// Stand-in for Expo's module runtime (expo-modules-core): the host's context, carrying the host's sink
// that receives every event a view sends, with the view, the event's name and its payload.
package expo.modules.kotlin

import android.view.View

class AppContext(val onViewEvent: (view: View, name: String, payload: Any?) -> Unit)
