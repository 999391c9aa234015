/*
 * Restarts the main player on the main thread: kind 0 resumes it as it is, kind 1 reloads the
 * selected channel with freshly computed extractor flags.
 */
package unnamed;

import com.ixnono.app.Player4KActivity;

/** Kind 0 resumes the main player; kind 1 retries the selected channel from its default position. */
public final class ActivityRunnable implements Runnable {

    private final int kind;
    private final Player4KActivity activity;

    public ActivityRunnable(int kind, Player4KActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        Player4KActivity a = activity;
        switch (kind) {
            case 0:
                // prepare comes first because a player that stopped on an error plays nothing
                // until it is prepared again.
                a.player.prepare();
                a.player.play();
                break;
            case 1:
                // A playing channel is left alone unless its stream failed since it started.
                if (a.player.isPlaying() && !a.pendingFlag) return;
                a.pendingFlag = false;
                int index = a.selection.current;
                // The flags are set before prepare so the reloaded stream is parsed with them.
                a.extractorsFactory.setTsExtractorFlags(a.computeExtractorFlags(index));
                a.player.seekTo(index, -9223372036854775807L);
                a.player.prepare();
                a.player.play();
                break;
        }
    }
}
