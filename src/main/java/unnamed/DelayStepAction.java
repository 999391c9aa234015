/*
 * Binds one signed delay step to a button as an Action; invoking hands the step to adjustDelay and
 * returns null, since a button needs no answer.
 */
package unnamed;

import com.ixnono.app.Player4KActivity;

/** A delay button: + delays the commentary, − pauses the picture, by that many seconds. */
public final class DelayStepAction implements Action {

    private final Player4KActivity activity;
    private final double seconds;

    public DelayStepAction(Player4KActivity activity, double seconds) {
        this.activity = activity;
        this.seconds = seconds;
    }

    @Override
    public Object invoke() {
        activity.adjustDelay(seconds);
        return null;
    }
}
