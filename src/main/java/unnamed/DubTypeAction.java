/*
 * Binds one dub type to a tab of the dub panel; invoking records the type on the activity, then
 * shows the panel again, and returns null.
 */
package unnamed;

import com.ixnono.app.Player4KActivity;

/** A tab of the dub panel: only the dubs of its type are listed. */
public final class DubTypeAction implements Action {

    private final Player4KActivity activity;
    private final String type;

    public DubTypeAction(Player4KActivity activity, String type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public Object invoke() {
        activity.selectedDubType = type;
        activity.showDubPanel();
        return null;
    }
}
