/*
 * Runs delayed activity work by kind: kind 0 hides the title, kind 2 restarts the picture once a
 * negative delay step ends; other kinds do nothing.
 */
package unnamed;

import android.view.View;

import com.ixnono.app.Player4KActivity;

/** Timed work of the activity, by kind. */
public final class ActivityTask implements Runnable {

    private final int kind;
    private final Player4KActivity activity;

    public ActivityTask(int kind, Player4KActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // GONE also frees the title's layout space, unlike INVISIBLE.
                activity.titleView.setVisibility(View.GONE);
                break;
            case 2:
                // The picture's pause for a negative delay step is over.
                activity.player.play();
                break;
        }
    }
}
