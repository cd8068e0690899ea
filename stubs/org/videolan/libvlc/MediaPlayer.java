// Stand-in for LibVLC's engine (org.videolan.android:libvlc-all ships only Android-native libraries,
// which a JVM can't load): a player. It keeps what it is given, sends Playing, Paused and Stopped when
// play, pause and stop change its state, and lets a host report the length and tracks that decoding
// would find and deliver any other engine event to the current listener, as the native engine would.
package org.videolan.libvlc;

import android.view.Surface;
import android.view.SurfaceHolder;

import org.videolan.libvlc.interfaces.IVLCVout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaPlayer {
    public static class Event {
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;
        public static final int ESAdded = 276;

        public final int type;
        public final float buffering;

        public Event(int type) {
            this(type, 0f);
        }

        public Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private enum State { STOPPED, PLAYING, PAUSED }

    /** The tracks that decoding found, filled by the host. */
    public final List<TrackDescription> audio = new CopyOnWriteArrayList<>();
    public final List<TrackDescription> video = new CopyOnWriteArrayList<>();
    public final List<TrackDescription> spu = new CopyOnWriteArrayList<>();

    private final Vout vout = new Vout();
    private volatile EventListener listener;
    private volatile State state = State.STOPPED;
    private volatile Media media;
    private volatile boolean released;
    private volatile long time;
    private volatile long length = -1;
    private float rate = 1f;
    private String aspectRatio;
    private float scale;
    private int audioTrack = -1;

    public MediaPlayer(LibVLC libVLC) {
        libVLC.players.add(this);
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /** Delivers an engine event to the current listener, if any. */
    public void sendEvent(Event event) {
        EventListener current = listener;
        if (current != null) current.onEvent(event);
    }

    /**
     * The event is sent synchronously on the caller's thread, inside play, pause or stop, while
     * the LibVLC player reports state changes asynchronously through its event handler.
     */
    private void moveTo(State next, int eventType) {
        if (state == next) return;
        state = next;
        sendEvent(new Event(eventType));
    }

    public void play() {
        moveTo(State.PLAYING, Event.Playing);
    }

    public void pause() {
        if (state == State.PLAYING) moveTo(State.PAUSED, Event.Paused);
    }

    public void stop() {
        moveTo(State.STOPPED, Event.Stopped);
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /** The length in ms, -1 until the engine reports one. */
    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public TrackDescription[] getAudioTracks() {
        return audio.toArray(new TrackDescription[0]);
    }

    public TrackDescription[] getVideoTracks() {
        return video.toArray(new TrackDescription[0]);
    }

    public TrackDescription[] getSpuTracks() {
        return spu.toArray(new TrackDescription[0]);
    }

    /** Selects a known audio track; an unknown id is refused. */
    public boolean setAudioTrack(int id) {
        for (TrackDescription track : audio) {
            if (track.id == id) {
                audioTrack = id;
                return true;
            }
        }
        return false;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public Vout getVlcVout() {
        return vout;
    }

    /** The player's video output: the surface it draws on, whether it is attached, and the window size. */
    public static class Vout implements IVLCVout {
        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        private volatile Surface surface;
        private volatile boolean attached;
        private volatile int width;
        private volatile int height;

        @Override
        public void setVideoSurface(Surface surface, SurfaceHolder surfaceHolder) {
            this.surface = surface;
        }

        public Surface getSurface() {
            return surface;
        }

        @Override
        public void setWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWindowWidth() {
            return width;
        }

        public int getWindowHeight() {
            return height;
        }

        @Override
        public void attachViews() {
            attached = true;
            for (Callback callback : callbacks) callback.onSurfacesCreated(this);
        }

        @Override
        public void detachViews() {
            attached = false;
            for (Callback callback : callbacks) callback.onSurfacesDestroyed(this);
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }
    }
}
