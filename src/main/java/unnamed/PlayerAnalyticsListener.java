/*
 * Ties the main player's analytics events to the activity: starting to play cancels the pending
 * switch timeout, and every media item change refreshes the channel info.
 */
package unnamed;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import com.ixnono.app.Player4KActivity;

public final class PlayerAnalyticsListener implements AnalyticsListener {

    private final Player4KActivity activity;

    public PlayerAnalyticsListener(Player4KActivity activity) {
        this.activity = activity;
    }

    /** Reaching playing ends the switch timeout. */
    @Override
    public void onIsPlayingChanged(EventTime eventTime, boolean isPlaying) {
        // Everything posted under timeoutToken is dropped; a later stop does not post it again.
        if (isPlaying) activity.mainHandler.removeCallbacksAndMessages(activity.timeoutToken);
    }

    /** A new channel's name is shown. */
    @Override
    public void onMediaItemTransition(EventTime eventTime, MediaItem mediaItem, int reason) {
        activity.showChannelInfo();
    }
}
