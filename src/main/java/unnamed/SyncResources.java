/*
 * Holds only the activity. release visits primaryTracker and then secondaryTracker, clearing
 * enabled before calling reset on each; both must be non-null.
 */
package unnamed;

import com.ixnono.app.Player4KActivity;

/** The audio kept for syncing; release stops both captures and drops what they hold. */
public final class SyncResources {

    private final Player4KActivity activity;

    public SyncResources(Player4KActivity activity) {
        this.activity = activity;
    }

    public void release() {
        for (AudioCapture capture : new AudioCapture[]{activity.primaryTracker, activity.secondaryTracker}) {
            capture.enabled = false;
            capture.reset();
        }
    }
}
