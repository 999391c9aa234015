/*
 * Overlay work posted to its handler; closePanel queues kind 1 under HIDE_TOKEN, so openPanel can
 * cancel it. Other kinds do nothing.
 */
package unnamed;

import android.view.View;

/** Kind 0 opens the overlay's panel on its groups; kind 1 hides its info bar. */
public final class OverlayTask implements Runnable {

    private final ChannelOverlay overlay;
    private final int kind;

    public OverlayTask(ChannelOverlay overlay, int kind) {
        this.overlay = overlay;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // Opening on groups puts the focus on the group list rather than on the playing
                // channel.
                overlay.openPanel(true);
                break;
            case 1:
                overlay.infoBar.setVisibility(View.GONE);
                break;
        }
    }
}
