/*
 * Routes single-value events to the player activity by kind: a picked channel index, a commentary
 * resume to schedule, or a stream reachability result that may trigger a retry.
 */
package unnamed;

import android.os.SystemClock;

import com.ixnono.app.Player4KActivity;

import java.util.function.Consumer;

/** The activity's work on one value, by kind. */
public final class ActivityConsumer implements Consumer<Object> {

    private final int kind;
    private final Player4KActivity activity;

    public ActivityConsumer(int kind, Player4KActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void accept(Object value) {
        Player4KActivity a = activity;
        switch (kind) {
            case 0:
                // A channel picked in the overlay.
                a.selectChannel((Integer) value);
                break;
            case 1:
                // The commentary's resume, due once the pending delay has passed.
                a.mainHandler.postAtTime((Runnable) value, Player4KActivity.seekToken,
                    SystemClock.uptimeMillis() + a.audioShifter.pendingMs);
                break;
            case 3:
                // Whether the playing stream answers: a failure is noted, and the player retries
                // once it answers again.
                if (!(Boolean) value) {
                    // E.g. false sets the flag, the next true posts one retry, and
                    // ActivityRunnable kind 1 clears the flag so later trues post nothing.
                    a.pendingFlag = true;
                } else if (a.pendingFlag) {
                    a.mainHandler.post(a.retryRunnable);
                }
                break;
        }
    }
}
