// Stand-in for androidx.media3, not served here: only what this project calls.
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.MediaItem;

public interface AnalyticsListener {

    /**
     * Empty here, unlike media3's, which carries timing and position.
     */
    final class EventTime {
    }

    default void onIsPlayingChanged(EventTime eventTime, boolean isPlaying) {
    }

    default void onMediaItemTransition(EventTime eventTime, MediaItem mediaItem, int reason) {
    }
}
