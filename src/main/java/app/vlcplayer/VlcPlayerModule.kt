/*
 * Registers an Expo native module named VlcPlayer that exposes VlcPlayerView to JavaScript. Props
 * set from JavaScript are forwarded to the view's setters, and async functions call the matching
 * view method before resolving their promise.
 */
package app.vlcplayer

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.vionvlcplayer.VlcPlayerView

class VlcPlayerModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("VlcPlayer")

    View(VlcPlayerView::class) {
      // Lists the event names this view can send to JavaScript callbacks.
      Events(
        "onPlaying",
        "onPaused",
        "onStopped",
        "onEncounteredError",
        "onBuffering",
        "onTimeChanged",
        "onEndReached",
        "onFirstPlay",
        "onESAdded"
      )

      Prop("source") { view: VlcPlayerView, prop: String? ->
        view.setSource(prop)
      }

      Prop("headers") { view: VlcPlayerView, prop: Map<String, Any?>? ->
        view.setHeaders(prop)
      }

      Prop("options") { view: VlcPlayerView, prop: List<Any?>? ->
        view.setOptions(prop)
      }

      Prop("contentFit") { view: VlcPlayerView, prop: String? ->
        view.setContentFit(prop)
      }

      // A null or unset value becomes false, so the view always receives a concrete Boolean.
      Prop("autoplay") { view: VlcPlayerView, prop: Boolean? ->
        view.setAutoplay(prop ?: false)
      }

      Prop("repeat") { view: VlcPlayerView, prop: Boolean? ->
        view.setRepeat(prop ?: false)
      }

      AsyncFunction("play") { view: VlcPlayerView, promise: Promise ->
        view.play()
        // Resolves as soon as play() returns, not when playback actually starts.
        promise.resolve(null)
      }

      AsyncFunction("pause") { view: VlcPlayerView, promise: Promise ->
        view.pause()
        promise.resolve(null)
      }

      // The third argument is accepted from JS but not used.
      AsyncFunction("seek") { view: VlcPlayerView, time: Double, type: String?, promise: Promise ->
        view.seek(time.toLong())
        promise.resolve(null)
      }

      AsyncFunction("replaceMedia") { view: VlcPlayerView, source: String, options: Map<String, Any?>?, promise: Promise ->
        view.replaceMedia(source, options)
        promise.resolve(null)
      }

      AsyncFunction("setAudioTrack") { view: VlcPlayerView, trackIndex: Int, promise: Promise ->
        val success = view.setAudioTrack(trackIndex)
        // Resolves with whatever setAudioTrack returns, so JavaScript can tell whether the track
        // switch happened.
        promise.resolve(success)
      }

      AsyncFunction("setRate") { view: VlcPlayerView, rate: Double, promise: Promise ->
        view.setRate(rate.toFloat())
        promise.resolve(null)
      }
    }
  }
}
