/*
 * Passes the player controller's show and hide events on to the activity. With kind 19, the top
 * bar's visibility tracks the controller and its first child takes focus when shown. Any other
 * kind ignores every event.
 */
package unnamed;

import android.view.View;

import androidx.media3.ui.PlayerView;

import com.ixnono.app.Player4KActivity;

public final class SharedListener implements PlayerView.ControllerVisibilityListener {

    /**
     * Only the value 19 has an effect in onVisibilityChanged.
     */
    private final int kind;
    private final Player4KActivity activity;

    public SharedListener(int kind, Player4KActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        // Kind 19: the top bar shows and hides with the controller, taking focus when it shows.
        if (kind == 19) {
            activity.topBar.setVisibility(visibility);
            if (visibility == View.VISIBLE) activity.topBar.getChildAt(0).requestFocus();
        }
    }
}
