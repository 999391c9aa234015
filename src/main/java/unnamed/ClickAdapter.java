/*
 * Adapts an Action to a view click listener; both known kinds run it the same way, and any other
 * kind ignores clicks.
 */
package unnamed;

import android.view.View;

/** Runs its action on a click: kind 0 for list rows, kind 1 for buttons. */
public final class ClickAdapter implements View.OnClickListener {

    private final int kind;
    private final Action action;

    public ClickAdapter(int kind, Action action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
            case 1:
                action.invoke();
                break;
        }
    }
}
