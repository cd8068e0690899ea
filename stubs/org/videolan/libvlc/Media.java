// Stand-in for LibVLC's engine (org.videolan.android:libvlc-all ships only Android-native libraries,
// which a JVM can't load): a media item, keeping its URI, its options and its decoder choice.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    private final Uri uri;
    private final List<String> options = new ArrayList<>();
    private boolean hwDecoderEnabled = true;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public void addOption(String option) {
        options.add(option);
    }

    public List<String> getOptions() {
        return options;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoderEnabled = enabled;
    }

    public boolean isHWDecoderEnabled() {
        return hwDecoderEnabled;
    }

    /** Drops the caller's hold; a player that was given the media keeps its own. */
    public void release() {
    }
}
