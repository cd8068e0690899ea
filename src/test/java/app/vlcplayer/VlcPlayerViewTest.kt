/*
 * Exercises VlcPlayerView through the module's ViewDefinition, setting props and calling async
 * functions by name as the host would, and records every event the view sends as name and payload
 * pairs in order. Each test starts from an empty LibVLC.instances registry and a fresh view in an
 * activity, then inspects what the view built through that registry. The newest player on the
 * engine is the one the current source loaded. Surface callbacks fire only when a test calls
 * surface(), so each test chooses whether output exists before or after the source loads.
 */
package app.vlcplayer

import android.app.Activity
import android.graphics.PixelFormat
import android.os.Looper.getMainLooper
import android.view.SurfaceView
import android.view.ViewGroup
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ViewDefinition
import expo.modules.vionvlcplayer.VlcPlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer.Event
import org.videolan.libvlc.MediaPlayer.TrackDescription

/** Drives the view as the host does: through the module's definition, with the engine stand-in behind it. */
@RunWith(RobolectricTestRunner::class)
class VlcPlayerViewTest {
  private val a = "http://localhost:8080/a.mp4"
  private val b = "http://localhost:8080/b.mp4"
  private val events = mutableListOf<Pair<String, Any?>>()
  private lateinit var definition: ViewDefinition<*>
  private lateinit var view: VlcPlayerView
  /**
   * single() fails the test if the view built more than one engine, and also fails before any
   * source has loaded.
   */
  private val vlc get() = LibVLC.instances.single()
  /**
   * After a source change this is the newly created player, not the one that was released.
   */
  private val player get() = vlc.players.last()
  private val surfaceView get() = view.getChildAt(0) as SurfaceView

  @Before
  fun setUp() {
    // The registry is static and outlives each test, so it is cleared here; otherwise vlc would
    // see engines from earlier tests.
    LibVLC.instances.clear()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    definition = VlcPlayerModule().definition().view!!
    // The view argument is dropped because each test has only one view.
    view = definition.createView(activity, AppContext { _, name, payload -> events += name to payload }) as VlcPlayerView
    activity.setContentView(view, ViewGroup.LayoutParams(1080, 1920))
  }

  private fun prop(name: String, value: Any?) = definition.setProp(view, name, value)

  private fun call(name: String, vararg args: Any?): Any? {
    // This marker stays if the promise is not settled before call() returns, so a null result
    // proves resolve(null) happened within the call.
    var result: Any? = "unresolved"
    definition.call(view, name, args.toList()) { result = it }
    return result
  }

  /** Lays the view out, then calls the surface callbacks as Android does when the surface appears. */
  private fun surface() {
    // Runs the pending layout so view.width and view.height are the 1080x1920 from setUp rather
    // than zero when passed on.
    shadowOf(getMainLooper()).idle()
    view.surfaceCreated(surfaceView.holder)
    view.surfaceChanged(surfaceView.holder, PixelFormat.RGBA_8888, view.width, view.height)
  }

  private fun names() = events.map { it.first }

  private fun eventually(condition: () -> Boolean) {
    // Polls up to 100 times, 20 ms apart (about two seconds), for results that need not be ready
    // when the prop call returns; the final assert turns a timeout into a failure.
    repeat(100) { if (condition()) return else Thread.sleep(20) }
    assertTrue(condition())
  }

  @Test
  fun sourceBuildsEngineOnceAndLoadsMedia() {
    prop("options", listOf("--no-audio"))
    prop("source", a)
    // The options prop is kept as given and placed last, right after -vvv, with the audio output
    // argument first.
    assertEquals("--aout=opensles", vlc.options.first())
    assertEquals(listOf("-vvv", "--no-audio"), vlc.options.takeLast(2))
    assertEquals(a, player.media.uri.toString())
    assertFalse(player.media.isHWDecoderEnabled)

    val old = player
    prop("source", b)
    assertEquals(b, player.media.uri.toString())
    // Changing the source releases the previous player but keeps the single engine.
    eventually { old.isReleased }
    assertFalse(vlc.isReleased)
  }

  @Test
  fun blankNullOrUnchangedSourceLoadsNothing() {
    // A blank string and the literal text null both count as no source, so no engine is built at
    // all.
    prop("source", " ")
    prop("source", "null")
    assertTrue(LibVLC.instances.isEmpty())
    prop("source", a)
    val loaded = player
    prop("source", a)
    assertSame(loaded, player)
  }

  @Test
  fun surfaceAttachesOutputAndAutoplays() {
    prop("autoplay", true)
    prop("source", a)
    // Autoplay does not start before a surface exists; attaching output in surface() starts it.
    assertFalse(player.isPlaying)
    surface()
    val vout = player.vlcVout
    assertTrue(vout.areViewsAttached())
    assertEquals(surfaceView.holder.surface, vout.surface)
    assertEquals(listOf(1080, 1920), listOf(vout.windowWidth, vout.windowHeight))
    assertTrue(player.isPlaying)

    view.surfaceChanged(surfaceView.holder, PixelFormat.RGBA_8888, 640, 360)
    assertEquals(listOf(640, 360), listOf(vout.windowWidth, vout.windowHeight))
    view.surfaceDestroyed(surfaceView.holder)
    assertFalse(vout.areViewsAttached())
  }

  @Test
  fun autoplayStartsOnLoadOrWhenSetWithReadySurface() {
    surface()
    prop("source", a)
    assertTrue(player.vlcVout.areViewsAttached())
    assertFalse(player.isPlaying)
    prop("autoplay", true)
    assertTrue(player.isPlaying)
    prop("source", b)
    assertTrue(player.isPlaying)
  }

  @Test
  fun headersBecomeMediaOptions() {
    // Names are trimmed and matched regardless of case; both Referrer and Referer become
    // http-referrer options, :http-forward-cookies precedes the authorization option, other names
    // become header-field options, and a null value leaves nothing after the colon and space.
    prop("headers", mapOf(" User-Agent " to "ua", "Referrer" to "r1", "referer" to "r2", "AUTHORIZATION" to "t", "X-Id" to null))
    prop("source", a)
    assertEquals(
      listOf(":http-user-agent=ua", ":http-referrer=r1", ":http-referrer=r2", ":http-forward-cookies",
        ":http-authorization=t", ":http-header-field=X-Id: "),
      player.media.options
    )
  }

  @Test
  fun headerChangeReloadsUnlessPlaying() {
    prop("source", a)
    val first = player
    // A header change reloads a loaded but idle source with a new player; once playing, the same
    // player is kept.
    prop("headers", mapOf("X-A" to 1))
    assertNotSame(first, player)
    assertEquals(listOf(":http-header-field=X-A: 1"), player.media.options)
    call("play")
    val playing = player
    prop("headers", mapOf("X-A" to 2))
    assertSame(playing, player)
  }

  @Test
  fun playAndPauseResolveNullAndReachJs() {
    prop("source", a)
    assertNull(call("play"))
    assertTrue(player.isPlaying)
    assertNull(call("pause"))
    assertFalse(player.isPlaying)
    assertEquals(listOf("onPlaying", "onPaused"), names())
  }

  @Test
  fun seekTruncatesAndClampsOnceLengthIsKnown() {
    prop("source", a)
    // With the length unknown (-1), seek resolves but does not move. At 60000 ms, 1500.9 truncates
    // to 1500, 75000 clamps to 60000, and -500 clamps to 0, whatever the second argument.
    assertNull(call("seek", 1500.9, null))
    assertEquals(0L, player.time)
    player.length = 60000
    call("seek", 1500.9, null)
    assertEquals(1500L, player.time)
    call("seek", 75000, null)
    assertEquals(60000L, player.time)
    call("seek", -500, "absolute")
    assertEquals(0L, player.time)
  }

  @Test
  fun setRateClampsToQuarterToFour() {
    prop("source", a)
    // 8 clamps down to 4 and 0.1 up to 0.25.
    assertNull(call("setRate", 1.5))
    assertEquals(1.5f, player.rate)
    call("setRate", 8)
    assertEquals(4f, player.rate)
    call("setRate", 0.1)
    assertEquals(0.25f, player.rate)
  }

  @Test
  fun replaceMediaReloadsAndKeepsHeadersWhenNoneGiven() {
    prop("headers", mapOf("Referer" to "r"))
    prop("source", a)
    // Given headers replace the Referer prop; a null headers argument keeps the last ones. An
    // empty string or the text null leaves the player and URI unchanged.
    assertNull(call("replaceMedia", b, mapOf("User-Agent" to "u")))
    assertEquals(b, player.media.uri.toString())
    assertEquals(listOf(":http-user-agent=u"), player.media.options)
    call("replaceMedia", a, null)
    assertEquals(listOf(":http-user-agent=u"), player.media.options)

    val replaced = player
    prop("source", a)
    call("replaceMedia", "", null)
    call("replaceMedia", "null", null)
    assertSame(replaced, player)
    assertEquals(a, player.media.uri.toString())
  }

  @Test
  fun tracksReachJsAndSetAudioTrackAnswers() {
    // With no player loaded, this resolves false instead of throwing.
    assertEquals(false, call("setAudioTrack", 1))
    prop("source", a)
    player.audio += TrackDescription(1, "English")
    player.spu += TrackDescription(3, "Subs")
    player.sendEvent(Event(Event.ESAdded))
    assertEquals(
      "onESAdded" to mapOf(
        "audio" to listOf(mapOf("id" to 1, "name" to "English")),
        "video" to emptyList<Any>(),
        "subtitle" to listOf(mapOf("id" to 3, "name" to "Subs"))
      ),
      events.single()
    )
    // The Double 1.0 reaches the function as Int 1; id 3 is only a subtitle track, so the audio
    // selection refuses it.
    assertEquals(true, call("setAudioTrack", 1.0))
    assertEquals(1, player.audioTrack)
    assertEquals(false, call("setAudioTrack", 3))
  }

  @Test
  fun engineEventsReachJs() {
    prop("source", a)
    player.length = 60000
    player.time = 1500
    // The first TimeChanged after loading also sends onFirstPlay, after onTimeChanged, with the
    // length as a Double.
    player.sendEvent(Event(Event.Buffering, 50f))
    player.sendEvent(Event(Event.TimeChanged))
    player.sendEvent(Event(Event.EncounteredError))
    assertEquals(
      listOf(
        "onBuffering" to mapOf("percent" to 50f),
        "onTimeChanged" to mapOf("time" to 1500L, "length" to 60000L),
        "onFirstPlay" to mapOf("length" to 60000.0),
        "onEncounteredError" to mapOf("message" to "LibVLC Encountered Error")
      ),
      events
    )
  }

  @Test
  fun firstPlayOncePerStartAgainAfterStopAndLoad() {
    prop("source", a)
    val tick = { player.sendEvent(Event(Event.TimeChanged)) }
    tick()
    tick()
    call("play")
    player.stop()
    tick()
    prop("source", b)
    tick()
    // One onFirstPlay comes from the first tick on a, where the second tick adds none. Another
    // follows the stop, and a third comes after loading b.
    assertEquals(3, names().count { it == "onFirstPlay" })
    assertTrue("onStopped" in names())
  }

  @Test
  fun loadThatThrowsReportsItsMessage() {
    // A non-option argument makes the engine constructor throw, and the view reports its message
    // as onEncounteredError.
    prop("options", listOf("bogus"))
    prop("source", a)
    assertEquals(listOf("onEncounteredError" to mapOf("message" to "LibVLC initialisation failed: bogus is not an option")), events)
  }

  @Test
  fun endReachedStopsAndRepeatsOnlyWithRepeat() {
    prop("source", a)
    call("play")
    player.sendEvent(Event(Event.EndReached))
    assertFalse(player.isPlaying)
    prop("repeat", true)
    call("play")
    player.sendEvent(Event(Event.EndReached))
    assertTrue(player.isPlaying)
    assertEquals(listOf("onPlaying", "onEndReached", "onStopped", "onPlaying", "onEndReached", "onStopped", "onPlaying"), names())
  }

  @Test
  fun fillStretchesToTheSizedSurface() {
    prop("contentFit", "fill")
    prop("source", a)
    // The aspect ratio is set to width:height only once a sized surface exists, and contain clears
    // it; scale stays 0 either way.
    assertNull(player.aspectRatio)
    surface()
    assertEquals("1080:1920", player.aspectRatio)
    assertEquals(0f, player.scale)
    prop("contentFit", "contain")
    assertNull(player.aspectRatio)
    assertEquals(0f, player.scale)
  }

  @Test
  fun surfaceViewFillsTheViewBounds() {
    // A layout of 100,0 to 500,300 places the SurfaceView at 0,0 to 400,300 in view coordinates.
    view.layout(100, 0, 500, 300)
    assertEquals(listOf(0, 0, 400, 300), listOf(surfaceView.left, surfaceView.top, surfaceView.right, surfaceView.bottom))
    view.requestLayout()
    shadowOf(getMainLooper()).idle()
    assertEquals(listOf(1080, 1920), listOf(surfaceView.width, surfaceView.height))
  }

  @Test
  fun detachingReleasesPlayerAndEngine() {
    prop("source", a)
    surface()
    call("play")
    val released = player
    val parent = view.parent as ViewGroup
    parent.removeView(view)
    // Removing the view detaches output, stops and releases the player and later the engine;
    // events from the released player no longer reach the sink.
    assertFalse(released.vlcVout.areViewsAttached())
    eventually { vlc.isReleased }
    assertTrue(released.isReleased)
    assertFalse(released.isPlaying)
    released.sendEvent(Event(Event.TimeChanged))
    assertEquals(listOf("onPlaying"), names())

    // Reattached with the same source, as screen containers do: the view loads again.
    parent.addView(view, ViewGroup.LayoutParams(1080, 1920))
    // Reattaching builds a second engine at index 1, so vlc's single() would now fail and the test
    // indexes directly.
    surface()
    call("play")
    assertEquals(a, LibVLC.instances[1].players.last().media.uri.toString())
    assertEquals(listOf("onPlaying", "onPlaying"), names())
  }
}
