/*
 * Turns a picked row index into a dub or a channel choice on the activity, by kind, and always
 * returns null.
 */
package unnamed;

import android.view.View;

import androidx.media3.common.MediaItem;

import com.ixnono.app.Player4KActivity;

/** A picked row: kind 0 a dub of the dub panel, kind 1 a channel of the list panel. */
public final class IndexAction implements Action {

    private final Player4KActivity activity;
    private final int index;
    private final int kind;

    public IndexAction(Player4KActivity activity, int index, int kind) {
        this.activity = activity;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        Player4KActivity a = activity;
        switch (kind) {
            case 0:
                // The dub plays on the sync player; the picture stays and its sound gives way.
                a.selectedDubIndex = index;
                // The sync player is built on the first dub and reused, so later picks only swap
                // its media item.
                if (a.syncPlayer == null) a.syncPlayer = a.buildPlayer(true);
                // index must lie within dubUris, or get throws IndexOutOfBoundsException.
                a.syncPlayer.setMediaItem(new MediaItem.Builder().setUri((String) a.dubUris.get(index)).build());
                a.syncPlayer.prepare();
                a.syncPlayer.play();
                // The mute comes after the dub starts; ActivityAction kind 6 restores volume 1.
                a.player.setVolume(0f);
                a.startSync(false);
                a.showDubPanel();
                break;
            case 1:
                a.selectChannel(index);
                a.listPanel.setVisibility(View.GONE);
                break;
        }
        return null;
    }
}
