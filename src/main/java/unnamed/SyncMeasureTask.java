/*
 * Compares the two loudness windows by trying every lag, turns the best lag into seconds at 20 ms
 * per step, and posts apply to mainHandler under syncToken. apply raises syncAttempts on every
 * call. Unless it stops sync, apply queues an IndexedTask for the same generation three seconds
 * later under the same token, so removing that token cancels both kinds of pending work.
 */
package unnamed;

import android.os.SystemClock;

import com.ixnono.app.Player4KActivity;

/**
 * Measures, off the main thread, by how much the dub's stadium sound leads or trails the
 * picture's: the two captures' loudness over the window [from, to) is compared at every lag of up
 * to maxLag steps. Back on the main thread, and only while its generation is current, a match is
 * kept in lastMeasuredDelay; once a second measurement agrees, it is applied through adjustDelay.
 */
public final class SyncMeasureTask implements Runnable {

    /**
     * A best correlation below this counts as no match.
     */
    private static final double MIN_SCORE = 0.5;
    /**
     * Two measurements within 0.1 s of each other are taken to agree.
     */
    private static final double AGREEMENT_SECONDS = 0.1;
    /**
     * Checked only when a measurement is weak, against syncAttempts, which counts every
     * measurement of this generation, strong ones included.
     */
    private static final int MAX_ATTEMPTS = 10;

    private final Player4KActivity activity;
    private final long from;
    private final long to;
    private final int maxLag;
    /**
     * Compared with syncGeneration in apply, so a result from a superseded run is dropped.
     */
    private final int generation;

    public SyncMeasureTask(Player4KActivity activity, long from, long to, int maxLag, int generation) {
        this.activity = activity;
        this.from = from;
        this.to = to;
        this.maxLag = maxLag;
        this.generation = generation;
    }

    @Override
    public void run() {
        float[] picture = activity.primaryTracker.window(from, to);
        float[] dub = activity.secondaryTracker.window(from, to);
        // At lag L the dub's step t - L is laid beside the picture's step t: a positive L means
        // the dub plays the sound L steps early.
        int bestLag = 0;
        // Correlation lies in −1..1, so the first lag scoring above −1 replaces this start value.
        // Because the comparison is strict, a tie keeps the most negative lag.
        double bestScore = -1.0;
        for (int lag = -maxLag; lag <= maxLag; lag++) {
            // Lets the search be cancelled between lags; an interrupted run posts nothing.
            if (Thread.currentThread().isInterrupted()) return;
            double score = correlation(picture, dub, lag);
            if (score > bestScore) {
                bestScore = score;
                bestLag = lag;
            }
        }
        // Each step is 0.02 s: a bestLag of 150 gives 3.0 s, and −100 gives −2.0 s.
        double seconds = bestLag * 0.02;
        double score = bestScore;
        // Posted under syncToken at the current time, so it runs on the main thread as soon as
        // possible and can still be removed by that token.
        activity.mainHandler.postAtTime(() -> apply(seconds, score), Player4KActivity.syncToken, SystemClock.uptimeMillis());
    }

    /** Pearson correlation of picture[t] and dub[t - lag] where both exist. */
    static double correlation(float[] picture, float[] dub, int lag) {
        // The overlap of the two windows at this lag. For example, with both lengths 250 and lag
        // 150, t runs 150..249 and is paired with dub 0..99.
        int start = Math.max(0, lag);
        int end = Math.min(picture.length, dub.length + lag);
        double n = end - start, sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
        for (int t = start; t < end; t++) {
            double x = picture[t], y = dub[t - lag];
            sx += x;
            sy += y;
            sxx += x * x;
            syy += y * y;
            sxy += x * y;
        }
        // These are n times the variances. A flat or empty overlap makes them 0 or NaN, and the
        // check then returns 0 instead of dividing by zero.
        double vx = sxx - sx * sx / n, vy = syy - sy * sy / n;
        return vx > 0 && vy > 0 ? (sxy - sx * sy / n) / Math.sqrt(vx * vy) : 0.0;
    }

    private void apply(double seconds, double score) {
        Player4KActivity a = activity;
        if (generation != a.syncGeneration) return;
        a.syncAttempts++;
        if (score < MIN_SCORE) {
            if (a.syncAttempts >= MAX_ATTEMPTS) {
                a.stopSync();
                a.setStatus("المزامنة التلقائية: لم نجد صوت الملعب");
                return;
            }
            a.setStatus("المزامنة التلقائية: نبحث… (" + a.syncAttempts + ")");
        } else if (Double.isNaN(a.lastMeasuredDelay) || Math.abs(seconds - a.lastMeasuredDelay) > AGREEMENT_SECONDS) {
            // A first (or differing) measurement waits for a second one. The fast window reaches
            // 5 s, so it is used only for offsets well inside that.
            a.lastMeasuredDelay = seconds;
            a.fastSync = Math.abs(seconds) < 4.5;
            a.setStatus("المزامنة التلقائية: نتحقق من " + Player4KActivity.formatDelay(seconds));
        } else {
            // A second, agreeing measurement: the newer value goes to adjustDelay, and the status
            // shows the resulting delaySeconds. DubSyncTest expects 1 s after a +3 s delay
            // followed by a −2 s measurement.
            a.stopSync();
            a.adjustDelay(seconds);
            a.setStatus("تمت المزامنة: " + Player4KActivity.formatDelay(a.delaySeconds));
            return;
        }
        // Only weak or unconfirmed measurements reach this point and schedule the next round.
        a.mainHandler.postAtTime(new IndexedTask(a, generation, 0), Player4KActivity.syncToken, SystemClock.uptimeMillis() + 3000L);
    }
}
