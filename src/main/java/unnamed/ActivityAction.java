/*
 * Runs one of the player activity's no-argument steps, picked by the kind fixed at construction,
 * so buttons and lazy values can hold it as an Action. Most kinds return null; kind 0 yields a new
 * SyncResources on every call and kind 11 yields whether the main player is playing.
 */
package unnamed;

import android.view.View;

import com.ixnono.app.Player4KActivity;

/** The activity's work without an argument, by kind. */
public final class ActivityAction implements Action {

    private final int kind;
    private final Player4KActivity activity;

    public ActivityAction(int kind, Player4KActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        Player4KActivity a = activity;
        // Kinds without a case, such as 10, do nothing and return null.
        switch (kind) {
            case 0:
                return new SyncResources(a);
            case 1:
                a.showListPanel();
                break;
            case 2:
                Player4KActivity.finishWithAction(a, "categories");
                break;
            case 3:
                a.showDubPanel();
                break;
            case 4:
                Player4KActivity.finishWithAction(a, "back");
                break;
            case 5:
                a.startSync(true);
                break;
            case 6:
                // Back to the main sound: no dub, no sync player, no sync run.
                if (a.syncPlayer != null) {
                    // The player is stopped and released before the field is cleared, so the next
                    // dub pick builds a new one.
                    a.syncPlayer.stop();
                    a.syncPlayer.release();
                    a.syncPlayer = null;
                }
                a.stopSync();
                a.selectedDubIndex = -1;
                // Full volume undoes the mute applied when a dub starts.
                a.player.setVolume(1f);
                a.showDubPanel();
                break;
            case 7:
                // The sync player exists only after a dub was picked, so pause and play skip when
                // it is null.
                if (a.syncPlayer != null) a.syncPlayer.pause();
                break;
            case 8:
                a.dubPanel.setVisibility(View.GONE);
                break;
            case 9:
                if (a.syncPlayer != null) a.syncPlayer.play();
                break;
            case 11:
                return a.player.isPlaying();
        }
        return null;
    }
}
