/*
 * Delayed work that needs the number it was built with; one class serves both the repeated sync
 * checks and the channel-switch timeout, and other kinds do nothing.
 */
package unnamed;

import com.ixnono.app.Player4KActivity;

/** Timed work that carries a number: a sync generation (kinds 0 and 5) or a channel index (kind 4). */
public final class IndexedTask implements Runnable {

    private final Player4KActivity activity;
    private final int index;
    private final int kind;

    public IndexedTask(Player4KActivity activity, int index, int kind) {
        this.activity = activity;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public void run() {
        Player4KActivity a = activity;
        switch (kind) {
            case 0:
            case 5:
                a.scheduleSyncCheck(index);
                break;
            case 4:
                // The switch timeout: the channel is still selected and has not started playing.
                if (index == a.selection.current && !a.player.isPlaying()) {
                    a.errorCode = "PLAYER_TIMEOUT";
                    a.finishWithResult(index, "error");
                }
                break;
        }
    }
}
