/*
 * Receives two-value events for the player activity. Kind 0 leaves for another group by storing
 * its key and finishing with "categories"; kind 2 queues a resume on the main thread; other kinds
 * ignore the call.
 */
package unnamed;

import com.ixnono.app.Player4KActivity;

import java.util.function.BiConsumer;

/** The activity's work on two values, by kind. */
public final class ActivityCallback implements BiConsumer<Object, Object> {

    private final int kind;
    private final Player4KActivity activity;

    public ActivityCallback(int kind, Player4KActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void accept(Object first, Object second) {
        switch (kind) {
            case 0:
                // (key, label) of a group picked in the overlay that is not the playing one.
                activity.catId = (String) first;
                Player4KActivity.finishWithAction(activity, "categories");
                break;
            case 2:
                // (uri, generation) of a stream that answers while the player does not play.
                activity.mainHandler.post(activity.resumeRunnable);
                break;
        }
    }
}
