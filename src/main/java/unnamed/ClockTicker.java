/*
 * Keeps the overlay's clock label current by posting itself again on the overlay's handler after
 * each run.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Kind 0 keeps the overlay's clock on the time, each minute, until its handler is cleared. */
public final class ClockTicker implements Runnable {

    private final int kind;
    private final ChannelOverlay overlay;

    public ClockTicker(int kind, ChannelOverlay overlay) {
        this.kind = kind;
        this.overlay = overlay;
    }

    public void start() {
        run();
    }

    @Override
    public void run() {
        if (kind == 0) {
            long now = System.currentTimeMillis();
            overlay.clockLabel.setText(new SimpleDateFormat("h:mm a", new Locale("ar")).format(new Date(now)));
            // The delay lands on the next whole minute: 45.5 s past the minute gives now % 60000 =
            // 45500, so the next run is 14500 ms later.
            overlay.handler.postDelayed(this, 60000L - now % 60000L);
        }
    }
}
