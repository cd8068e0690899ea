// Stand-in for Expo's module runtime (expo-modules-core): the base of a native view, a LinearLayout
// that keeps the host's AppContext.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context)
