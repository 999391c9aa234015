/*
 * Decides for each playback error whether to retry the current channel after a second or end the
 * activity with an error code.
 */
package unnamed;

import android.os.SystemClock;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import com.ixnono.app.Player4KActivity;

/**
 * Playback errors. A channel gets MAX_RETRIES retries, a second apart, before the screen ends with
 * the error; retries more than RETRY_WINDOW_MS after the last one count afresh.
 */
public final class PlayerEventListener implements Player.Listener {

    private static final int MAX_RETRIES = 2;
    private static final long RETRY_WINDOW_MS = 30000L;

    private final Player4KActivity activity;

    public PlayerEventListener(Player4KActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Player4KActivity a = activity;
        long now = SystemClock.uptimeMillis();
        // lastSeekTime 0 means no retry yet; e.g. two retries, then an error 40 s after the last
        // one, resets the count and retries again.
        if (a.lastSeekTime != 0L && now - a.lastSeekTime > RETRY_WINDOW_MS) a.seekRetries = 0;
        // Parsing errors (3xxx) retry with access-unit detection on (see computeExtractorFlags).
        if (error.errorCode / 1000 == 3) a.blockedIndices.add(a.selection.current);
        if (a.seekRetries < MAX_RETRIES) {
            a.seekRetries++;
            a.lastSeekTime = now;
            // Posted under switchToken, so removing that token's callbacks also drops the retry.
            a.mainHandler.postAtTime(a.retryRunnable, Player4KActivity.switchToken, now + 1000L);
            return;
        }
        // E.g. a third error inside the window ends with "PLAYER_" followed by the numeric code.
        a.errorCode = "PLAYER_" + error.errorCode;
        Player4KActivity.finishWithAction(a, "error");
    }
}
