// Stand-in for androidx.media3, not served here: only what this project calls.
package androidx.media3.common;

public interface Player {

    interface Listener {
        default void onPlayerError(PlaybackException error) {
        }
    }
}
