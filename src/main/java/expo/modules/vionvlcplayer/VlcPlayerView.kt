package expo.modules.vionvlcplayer

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IVLCVout
import java.util.Locale

/**
 * VlcPlayerView
 *
 * A native Android view that wraps LibVLC to provide video playback
 * within an Expo modules context. Manages the full lifecycle of a
 * LibVLC + MediaPlayer instance including surface attachment,
 * source/header updates, error handling, and release.
 */
class VlcPlayerView(context: Context, appContext: AppContext) : ExpoView(context, appContext),
    SurfaceHolder.Callback,
    IVLCVout.Callback {

    private val tag = "VlcPlayerView"

    // -------------------------------------------------------------------------
    // VLC objects
    // -------------------------------------------------------------------------

    private var libVLC: LibVLC? = null
    private var mediaPlayer: MediaPlayer? = null

    private val surfaceView: SurfaceView = SurfaceView(context).also {
        it.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        it.holder.addCallback(this)
    }

    private var repeat = false

    /** Current media source URL. */
    private var source: String? = null
    private var autoplay: Boolean = false
    private var headers: Map<String, String> = emptyMap()
    private var contentFit: String = "contain"
    private var surfaceReady = false

    /**
     * Tracks whether we are mid-reload so that a nested reloadInternal() call is skipped
     */
    private var isReloading = false

    private var currentPlayingSource: String? = null
    private var replaceRunnable: Runnable? = null
    private var playerHasError: Boolean = false

    /** Custom vlc options supplied via props, appended to the defaults at initialisation. */
    private var options: List<String> = emptyList()

    private var firstPlay = true


    // -------------------------------------------------------------------------
    // Events
    // -------------------------------------------------------------------------

    private val onPlaying by EventDispatcher<Unit>()
    private val onPaused by EventDispatcher<Unit>()
    private val onStopped by EventDispatcher<Unit>()
    private val onEncounteredError by EventDispatcher()
    private val onBuffering by EventDispatcher()
    private val onTimeChanged by EventDispatcher()
    private val onEndReached by EventDispatcher<Unit>()
    private val onFirstPlay by EventDispatcher()
    private val onESAdded by EventDispatcher()

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    init {
        addView(surfaceView)
    }

    /** Loads the source again when the view comes back after a detach released the player. */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (libVLC == null) reloadInternal()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        releaseAll()
    }

    /** Lays out the internal SurfaceView to fill the full view bounds. */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The child is placed at the origin with this view's size; for example left 100 and right
        // 500 give a width of 400.
        surfaceView.layout(0, 0, right - left, bottom - top)
    }

    /** Applies the content fit mode to the player's aspect ratio and scale. */
    private fun applyContentFit() {
        val mp = mediaPlayer ?: return

        // Fill stretches to the surface ratio; for example a 1080x1920 surface gives "1080:1920".
        // Before the surface has a size, the default fit is used.
        if (contentFit == "fill" && surfaceView.width > 0 && surfaceView.height > 0) {
            // Fill screen without preserving aspect ratio
            mp.aspectRatio = "${surfaceView.width}:${surfaceView.height}"
            // Scale 0 lets LibVLC size the video to the window in both modes.
            mp.scale = 0f
        } else {
            // Default fit (preserves aspect ratio)
            mp.aspectRatio = null
            mp.scale = 0f
        }
    }

    // -------------------------------------------------------------------------
    // SurfaceHolder.Callback
    // -------------------------------------------------------------------------

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        attachSurface()
        // The surface is attached first so autoplay starts with video output in place.
        if (autoplay) {
            val mp = mediaPlayer
            if (mp != null && !mp.isPlaying) mp.play()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Update the VLC window size to the new surface size
        mediaPlayer?.vlcVout?.setWindowSize(width, height)
        applyContentFit()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Cleared first so reloadInternal and setAutoplay do not attach or play on a dead surface.
        surfaceReady = false
        detachSurface()
    }

    // -------------------------------------------------------------------------
    // MediaPlayer lifecycle
    // -------------------------------------------------------------------------

    /** Builds LibVLC with the default and custom options, then creates a MediaPlayer. */
    private fun initLibVlc() {
        val vlcOptions = buildList {
            add("--aout=opensles")
            add("--audio-time-stretch")
            add("--ipv4-timeout=10000")

            add("--network-caching=10000")
            add("--live-caching=10000")
            add("--file-caching=10000")

            add("--clock-jitter=0")
            add("--clock-synchro=0")

            add("--adaptive-logic=highest")
            add("--prefetch-buffer-size=32768")

            add("--codec=avcodec,all")
            add("--avcodec-hw=none")

            add("--no-stats")
            add("--drop-late-frames")
            add("--skip-frames")

            add("-vvv")

            // Append user-supplied options
            options.forEach { add(it) }
        }

        libVLC = LibVLC(context, ArrayList(vlcOptions))

        buildMediaPlayer()
    }

    /** Creates a new MediaPlayer, wires its event listener, and stores it. */
    private fun buildMediaPlayer() {
        val vlc = libVLC ?: throw IllegalStateException("LibVLC not initialised")
        mediaPlayer = MediaPlayer(vlc).also { player ->
            setPlayerListener(player)
        }
    }

    /**
     * Tears down a player that is no longer needed.
     * Sets listener null, detaches views, releases native resources.
     */
    private fun destroyPlayer(oldMp: MediaPlayer?) {
        if (oldMp == null) return
        try {
            // Cleared first, on the calling thread, so no further events from this player reach
            // JS.
            oldMp.setEventListener(null)
            val vlcVout = oldMp.vlcVout
            if (vlcVout != null && vlcVout.areViewsAttached()) {
                vlcVout.removeCallback(this)
                vlcVout.detachViews()
            }

            // Stop and release on a background thread after a short delay
            Thread {
                try {
                    Thread.sleep(200)
                    if (oldMp.isPlaying) {
                        oldMp.stop()
                    }
                    oldMp.release()
                    Log.i(tag, "Old MediaPlayer released successfully in background thread after delay")
                } catch (e: Exception) {
                    Log.e(tag, "Error destroying player in background thread", e)
                }
            }.start()
        } catch (e: Exception) {
            Log.e(tag, "Error detaching player from surface", e)
        }
    }

    /** Attaches the VLC output surface to the current SurfaceView holder. */
    private fun attachSurface() {
        val mp = mediaPlayer ?: return
        val vlcVout = mp.vlcVout
        if (vlcVout != null && !vlcVout.areViewsAttached()) {
            vlcVout.setVideoSurface(surfaceView.holder.surface, surfaceView.holder)
            vlcVout.addCallback(this)
            vlcVout.attachViews()
            if (surfaceView.width > 0 && surfaceView.height > 0) {
                vlcVout.setWindowSize(surfaceView.width, surfaceView.height)
            }
        }
    }

    /** Detaches the VLC output surface from the SurfaceView. */
    private fun detachSurface() {
        val mp = mediaPlayer ?: return
        val vlcVout = mp.vlcVout
        if (vlcVout != null && vlcVout.areViewsAttached()) {
            vlcVout.removeCallback(this)
            vlcVout.detachViews()
        }
    }

    /** Stops VLC, tears everything down on a background thread. */
    private fun releaseAll() {
        replaceRunnable?.let {
            // A pending replace posted on the main handler is cancelled so it cannot run after
            // teardown.
            mainHandler.removeCallbacks(it)
        }
        detachSurface()

        // Capture references before nulling
        val mp = mediaPlayer
        val vlc = libVLC

        mediaPlayer = null
        libVLC = null

        try {
            // 1. Immediately clear the listener so no new events reach JS
            mp?.setEventListener(null)

            // 2. Do everything else in the background
            Thread {
                try {
                    // The player is released before the LibVLC instance it was created from.
                    mp?.let {
                        if (it.isPlaying) it.stop()
                        it.release()
                    }
                    vlc?.release()
                    Log.i(tag, "VLC and MediaPlayer released successfully in background thread")
                } catch (e: Exception) {
                    Log.e(tag, "Error releasing VLC in background thread", e)
                }
            }.start()
        } catch (e: Exception) {
            Log.e(tag, "Error releasing VLC", e)
        }
    }

    // -------------------------------------------------------------------------
    // Source / header management
    // -------------------------------------------------------------------------

    /** Builds a VLC Media object from the source URL with headers applied. */
    private fun buildMedia(url: String): Media {
        val media = Media(libVLC, Uri.parse(url))

        Log.i(tag, "[$url] Using SOFTWARE decoder")
        // Software decoding is forced per media, matching the --avcodec-hw=none engine option.
        media.setHWDecoderEnabled(false, false)

        applyHeaders(media)
        return media
    }

    /** Adds headers as LibVLC options to the given Media. */
    private fun applyHeaders(media: Media) {
        if (headers.isNotEmpty()) {
            headers.forEach { (rawKey, value) ->
                // Normalise key: lowercase + trim
                val key = rawKey.lowercase(Locale.ROOT).trim()

                when (key) {
                    "user-agent" -> {
                        media.addOption(":http-user-agent=$value")
                    }

                    "referrer", "referer" -> {
                        media.addOption(":http-referrer=$value")
                    }

                    "authorization" -> {
                        // An authorization header also turns on cookie forwarding for this media.
                        media.addOption(":http-forward-cookies")
                        media.addOption(":http-authorization=$value")
                    }

                    else -> {
                        // Generic fallback
                        media.addOption(":http-header-field=$rawKey: $value")
                    }
                }
            }
        }
    }

    private fun emitMediaTracks() {
        val mp = mediaPlayer ?: return

        val audioTracks = mp.audioTracks?.map { mapOf("id" to it.id, "name" to it.name) } ?: emptyList()
        val videoTracks = mp.videoTracks?.map { mapOf("id" to it.id, "name" to it.name) } ?: emptyList()
        val subtitleTracks = mp.spuTracks?.map { mapOf("id" to it.id, "name" to it.name) } ?: emptyList()

        onESAdded(mapOf (
            "audio" to audioTracks,
            "video" to videoTracks,
            "subtitle" to subtitleTracks
        ))
    }


    // -------------------------------------------------------------------------
    // MediaPlayer event listener
    // -------------------------------------------------------------------------

    private fun setPlayerListener(mp: MediaPlayer) {
        mp.setEventListener { event ->
            when (event.type) {
                MediaPlayer.Event.Buffering -> {
                    onBuffering(mapOf("percent" to event.buffering))
                }
                MediaPlayer.Event.Playing -> {
                    playerHasError = false
                    onPlaying(Unit)
                }
                MediaPlayer.Event.Stopped -> {
                    onStopped(Unit)
                    // Makes the next TimeChanged after a restart emit onFirstPlay again.
                    firstPlay = true
                }
                MediaPlayer.Event.Paused -> {
                    onPaused(Unit)
                }
                MediaPlayer.Event.EncounteredError -> {
                    playerHasError = true
                    Log.e(tag, "[$currentPlayingSource] Playback error — propagating to JS")
                    onEncounteredError(mapOf("message" to "LibVLC Encountered Error"))
                }
                MediaPlayer.Event.EndReached -> {
                    onEndReached(Unit)
                    // With repeat on, the stop and play restart the media from the beginning
                    // instead of leaving it at the end.
                    mp.stop()
                    if (repeat) mp.play()
                }
                MediaPlayer.Event.TimeChanged -> {
                    onTimeChanged(mapOf("time" to mp.time, "length" to mp.length))
                    // firstPlay is set back to true on Stopped and on every reload, so onFirstPlay
                    // fires once per start, with the length as a Double.
                    if(firstPlay) {
                        onFirstPlay(mapOf("length" to mp.length.toDouble()))
                        firstPlay = false
                    }
                }

                MediaPlayer.Event.ESAdded -> emitMediaTracks()

            }
        }
    }

    // -------------------------------------------------------------------------
    // Reload logic
    // -------------------------------------------------------------------------

    /**
     * Handles source changes and reloads the media when the new source is valid.
     */
    fun setSource(value: String?) {
        // An unchanged value does nothing; a blank or "null" value is still stored, so setHeaders
        // and reloads treat it as having no source.
        if (source == value) return
        source = value

        // The literal string "null" is treated the same as a missing source.
        if (value.isNullOrBlank() || value == "null") return

        reloadInternal()
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Re-entrant calls return at once; the finally block always clears the flag, so an exception
     * while building cannot leave reloads blocked for good.
     */
    private fun reloadInternal() {
        if (isReloading) {
            Log.w(tag, "reloadInternal() SKIPPED — already reloading")
            return
        }
        isReloading = true

        val url = source
        if (url.isNullOrBlank() || url == "null") {
            isReloading = false
            return
        }

        replaceRunnable?.let { mainHandler.removeCallbacks(it) }

        try {
            // ── 1. Build engine if needed ────────────────────────────────────────
            if (libVLC == null) initLibVlc()

            // ── 2. Teardown old media player (async) ─────────────────────────────
            val oldMp = mediaPlayer
            if (oldMp != null) {
                // The old player's listener is cleared inside destroyPlayer before the new player
                // exists, so its late events never reach JS or change firstPlay.
                destroyPlayer(oldMp) // backgrounded execution
            }

            val newMp = MediaPlayer(libVLC)

            mediaPlayer = newMp
            setPlayerListener(newMp)

            // ── 3. Attach surface only if ready ─────────────────────────────────
            if (surfaceReady) attachSurface()

            // ── 4. Build media + load ────────────────────────────────────────────
            val media = buildMedia(url)
            newMp.setMedia(media)
            // setMedia has already handed the media to the player, so this view's own reference is
            // released here rather than kept.
            media.release()

            // Re-apply content fit to the new player
            applyContentFit()

            currentPlayingSource = url

            // Reset per load, so onFirstPlay fires again for the new source on its first
            // TimeChanged.
            firstPlay = true
            playerHasError = false

            // ── 5. Play only if autoplay and surface exists ──────────────────────
            if (surfaceReady && autoplay) {
                newMp.play()
            }

        } catch (e: Exception) {
            Log.e(tag, "reloadInternal() failed", e)
            onEncounteredError(mapOf("message" to (e.message ?: "Unknown error")))
        } finally {
            isReloading = false
        }
    }

    // -------------------------------------------------------------------------
    // Playback controls (called from Module.kt)
    // -------------------------------------------------------------------------

    /** Starts or resumes playback. */
    fun play() {
        mediaPlayer?.play()
    }

    /** Pauses playback. */
    fun pause() {
        mediaPlayer?.pause()
    }

    /** Sets playback rate, clamped to the 0.25x–4x range. */
    fun setRate(rate: Float) {
        // Out-of-range rates are clamped, for example 8 becomes 4 and 0.1 becomes 0.25.
        mediaPlayer?.rate = rate.coerceIn(0.25f, 4.0f)
    }

    /**
     * Seeks to the given position, clamped to the media length.
     * Ignored if length is unknown or zero.
     */
    fun seek(timeMs: Long) {
        val mp = mediaPlayer ?: return
        val length = mp.length
        // Seeking is skipped while the length is unknown (zero or negative).
        if (length <= 0) return
        // With a length of 60000 ms, 75000 becomes 60000 and -500 becomes 0.
        mp.time = timeMs.coerceIn(0L, length)
    }

    /** Selects the audio track with the given ID. Returns false if there is no player. */
    fun setAudioTrack(trackId: Int): Boolean {
        // Returns false when there is no player.
        return mediaPlayer?.setAudioTrack(trackId) ?: false
    }

    // -------------------------------------------------------------------------
    // Property setters
    // -------------------------------------------------------------------------

    /** Enables automatic looping. When true, playback restarts from the beginning on end. */
    fun setRepeat(value: Boolean) {
        repeat = value
    }

    /** 
     * Enables autoplay. The media starts playing as soon as 
     * the surface is ready, without requiring a call to play().
     */
    fun setAutoplay(value: Boolean) {
        autoplay = value
        // If surface is already ready, start playing immediately
        if (value && surfaceReady) {
            // Without a player this only stores the flag; a later reload starts playback.
            val mp = mediaPlayer ?: return
            if (!mp.isPlaying) mp.play()
        }
    }

    /** Sets HTTP/auth headers and applies them as LibVLC options on the next media build. */
    fun setHeaders(value: Map<String, Any?>?) {
        // Null values become empty strings, so {"x": null} is stored as {"x": ""}; a map equal to
        // the current one causes no reload.
        val newHeaders = value?.mapValues { it.value?.toString() ?: "" } ?: emptyMap()
        if (headers == newHeaders) return // Skip if unchanged

        headers = newHeaders

        // Reload to apply headers if we have a valid source
        val url = source
        if (!url.isNullOrBlank() && url != "null") {
            val mp = mediaPlayer
            // While playing, the new headers are stored but not applied until the next media
            // build.
            if (mp != null && mp.isPlaying) return
            Log.i(tag, "headers updated, reloading media with new headers")
            reloadInternal()
        }
    }

    fun setContentFit(value: String?) {
        contentFit = value ?: "contain"
        applyContentFit()
    }

    /** Stores the custom vlcOptions list passed in props */
    fun setOptions(value: List<Any?>?) {
        // Null entries are dropped and others stringified, so ["--x", null, 3] becomes ["--x",
        // "3"].
        options = value?.mapNotNull { it?.toString() } ?: emptyList()
    }

    /**
     * Explicitly replaces the playing media without unmounting the view.
     * Cancels any pending replace and applies immediately.
     */
    fun replaceMedia(newSource: String, newHeaders: Map<String, Any?>?) {
        if (newSource.isBlank() || newSource == "null") return

        // Storing the source here means a later setSource with the same value returns early.
        source = newSource
        currentPlayingSource = newSource

        // Update headers if provided (they will be re-applied when building new media)
        if (newHeaders != null) {
            headers = newHeaders.mapValues { it.value?.toString() ?: "" }
        }

        // Only header names are logged, values may hold credentials
        Log.i(tag, "replaceMedia → $newSource with headers ${headers.keys}")
        reloadInternal()
    }

    // -------------------------------------------------------------------------
    // IVLCVout.Callback
    // -------------------------------------------------------------------------

    /** No-op — surface attachment is handled in surfaceCreated via attachSurface(). */
    override fun onSurfacesCreated(vlcVout: IVLCVout) {
        // attachViews() already done in attachSurface(), nothing needed here
    }

    /** No-op. */
    override fun onSurfacesDestroyed(vlcVout: IVLCVout) { }

    override fun requestLayout() {
        super.requestLayout()
        // Measures and lays out again on the next main-loop pass at the current size, so the
        // SurfaceView child gets bounds even when no layout pass reaches this view.
        post {
            measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            )
            layout(left, top, right, bottom)
        }
    }
}
