// Stand-in for Media3 (androidx.media3): no registry these machines reach serves it. Written from
// PlayerActivity's calls; it loads streams over HTTP and decodes nothing.
package androidx.media3.common;

/**
 * Declares no player methods, unlike Media3's Player interface.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface Listener {
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onPlayerError(PlaybackException error) {}
        default void onTracksChanged(Tracks tracks) {}
        default void onPlaybackStateChanged(int playbackState) {}
    }
}
