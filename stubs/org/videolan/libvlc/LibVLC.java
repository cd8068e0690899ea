// Stand-in for LibVLC's engine (org.videolan.android:libvlc-all ships only Android-native libraries,
// which a JVM can't load): the engine instance. It keeps its options and refuses an argument that is
// not an option, as the native engine fails to start on one.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LibVLC {
    /** Every engine built, oldest first, so that a host can reach what a view built. */
    public static final List<LibVLC> instances = new CopyOnWriteArrayList<>();

    /** The players created on this engine, oldest first. */
    public final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    private final List<String> options;
    private volatile boolean released;

    public LibVLC(Context context, List<String> options) {
        for (String option : options) {
            if (!option.startsWith("-")) {
                throw new IllegalStateException("LibVLC initialisation failed: " + option + " is not an option");
            }
        }
        this.options = new ArrayList<>(options);
        instances.add(this);
    }

    public List<String> getOptions() {
        return options;
    }

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
