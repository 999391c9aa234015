// Stand-in for androidx.media3, not served here: only what this project calls.
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;

/** A plain view: it shows no picture and keeps only whether its controller is shown, telling its listener. */
public class PlayerView extends FrameLayout {

    public interface ControllerVisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    private boolean useController = true;
    private boolean controllerVisible;
    private ControllerVisibilityListener listener;

    public PlayerView(Context context) {
        super(context);
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
        if (!useController) hideController();
    }

    public void setControllerVisibilityListener(ControllerVisibilityListener listener) {
        this.listener = listener;
    }

    public boolean isControllerFullyVisible() {
        return controllerVisible;
    }

    public void showController() {
        if (useController) setControllerVisible(true);
    }

    public void hideController() {
        setControllerVisible(false);
    }

    private void setControllerVisible(boolean visible) {
        if (visible == controllerVisible) return;
        controllerVisible = visible;
        if (listener != null) listener.onVisibilityChanged(visible ? VISIBLE : GONE);
    }

    /**
     * Ignored here; media3 attaches the player so the view shows its video and its controls drive
     * it.
     */
    public void setPlayer(ExoPlayer player) {
    }

    public void setKeepContentOnPlayerReset(boolean keepContentOnPlayerReset) {
    }

    public void setShutterBackgroundColor(int color) {
    }

    /**
     * Ignored, so the controller here never hides on its own as media3's does after the timeout.
     */
    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
    }

    public void setControllerAutoShow(boolean controllerAutoShow) {
    }

    public void setResizeMode(int resizeMode) {
    }

    public void setShowNextButton(boolean showNextButton) {
    }

    public void setShowPreviousButton(boolean showPreviousButton) {
    }

    public void setShowFastForwardButton(boolean showFastForwardButton) {
    }

    public void setShowRewindButton(boolean showRewindButton) {
    }
}
