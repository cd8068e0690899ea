// Stand-in for LibVLC's engine (org.videolan.android:libvlc-all ships only Android-native libraries,
// which a JVM can't load): a player's video output, drawn on an Android surface.
package org.videolan.libvlc.interfaces;

import android.view.Surface;
import android.view.SurfaceHolder;

public interface IVLCVout {
    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    void setVideoSurface(Surface surface, SurfaceHolder surfaceHolder);

    void setWindowSize(int width, int height);

    void attachViews();

    void detachViews();

    boolean areViewsAttached();

    void addCallback(Callback callback);

    void removeCallback(Callback callback);
}
