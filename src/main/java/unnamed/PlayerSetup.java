/*
 * Shared player building blocks: one lazily built HTTP client, a buffering policy and track-type
 * filtering.
 */
package unnamed;

import android.content.Context;

import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.DefaultLoadControl;

import com.ixnono.app.Player4KActivity;

public final class PlayerSetup {

    public static final LazyValue sharedClient = new LazyValue(HttpClient::new);

    /** The main player buffers more than the sync player: 4K streams need the headroom. */
    public static DefaultLoadControl createLoadControl(Context context) {
        // Minimum 30 s and maximum 120 s buffered, 2.5 s buffered before playback starts and 5 s
        // after a rebuffer.
        return new DefaultLoadControl.Builder().setBufferDurationsMs(30000, 120000, 2500, 5000).build();
    }

    /** Switches off the track types that the activity lists in trackTypes. */
    public static TrackSelectionParameters applyTrackPreferences(Player4KActivity activity, TrackSelectionParameters params) {
        TrackSelectionParameters.Builder builder = params.buildUpon();
        // An empty trackTypes leaves the settings as they were; params itself is not changed.
        for (int type : activity.trackTypes) builder.setTrackTypeDisabled(type, true);
        return builder.build();
    }
}
