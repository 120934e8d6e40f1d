// Stand-in for Vitamio's MediaPlayer (not served here): its native library is not on this host,
// so loadSuccess is false and every call fails as an unloaded player would.
package io.vov.vitamio;

import android.content.Context;

import java.util.Map;

public class MediaPlayer {
    public static final boolean loadSuccess = false;

    /**
     * Always throws here, so no player, nor any subclass, can be made and the methods below never
     * run; Vitamio's own constructor instead sets up a player on its native library.
     */
    public MediaPlayer(Context context) {
        throw new UnsatisfiedLinkError("Vitamio native library not loaded");
    }

    private static IllegalStateException notLoaded() {
        return new IllegalStateException("Vitamio native library not loaded");
    }

    public void reset() { throw notLoaded(); }
    public void release() { throw notLoaded(); }
    public void setDataSource(String path) { throw notLoaded(); }
    public void setDataSource(String path, Map<String, String> headers) { throw notLoaded(); }
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) { throw notLoaded(); }
    public void setOnCompletionListener(OnCompletionListener listener) { throw notLoaded(); }
    public void setOnErrorListener(OnErrorListener listener) { throw notLoaded(); }
    public void setOnInfoListener(OnInfoListener listener) { throw notLoaded(); }
    public void setOnPreparedListener(OnPreparedListener listener) { throw notLoaded(); }
    public void prepareAsync() { throw notLoaded(); }
    public void start() { throw notLoaded(); }
    public void stop() { throw notLoaded(); }
    public int audioTrackInit() { throw notLoaded(); }
    public void audioInitedOk(long bufferSize) { throw notLoaded(); }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }
}
