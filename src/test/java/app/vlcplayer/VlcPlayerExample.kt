package app.vlcplayer

import android.app.Activity
import android.graphics.PixelFormat
import android.os.Looper.getMainLooper
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import expo.modules.kotlin.AppContext
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: does the Expo host's part under Robolectric and drives the real view. It creates the view
 * through the module's definition, applies the props given as a JSON object (-Dprops), calls the
 * surface callbacks as Android would, runs the calls given as a JSON array (-Dcalls), then detaches
 * the view. It prints each event and each promise result. Not a test: `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class VlcPlayerExample {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val definition = VlcPlayerModule().definition().view!!
    val view = definition.createView(activity, AppContext { _, name, payload ->
      println("event $name${if (payload == Unit) "" else " $payload"}")
    }) as ViewGroup
    activity.setContentView(view, ViewGroup.LayoutParams(1080, 1920))
    shadowOf(getMainLooper()).idle()

    val props = JSONObject(System.getProperty("props") ?: "{}")
    props.keys().forEach { definition.setProp(view, it, fromJson(props.get(it))) }

    val holder = (view.getChildAt(0) as SurfaceView).holder
    (view as SurfaceHolder.Callback).surfaceCreated(holder)
    view.surfaceChanged(holder, PixelFormat.RGBA_8888, view.width, view.height)

    val calls = JSONArray(System.getProperty("calls") ?: "[]")
    for (i in 0 until calls.length()) {
      val call = calls.getJSONArray(i)
      val name = call.getString(0)
      definition.call(view, name, (1 until call.length()).map { fromJson(call.get(it)) }) { println("result $name $it") }
    }
    (view.parent as ViewGroup).removeView(view)
  }

  /** JSON objects and arrays are handed on as Map and List, JSON null as null. */
  private fun fromJson(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
    else -> value
  }
}
