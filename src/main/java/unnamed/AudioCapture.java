/*
 * Keeps a rolling loudness record of the audio the player renders. write adds energy to the
 * current step, window reads a range of steps back, and reset clears everything; all of them share
 * the ring under the object lock.
 */
package unnamed;

import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The loudness of a player's audio as it plays, one value per 20 ms step of the uptime clock
 * (step = uptimeMillis / 20). It keeps the latest STEPS steps, more than the widest sync window.
 */
public final class AudioCapture {

    private static final int STEPS = 4200;

    private final float[] levels = new float[STEPS];
    private long first = -1;
    private long last = -1;
    public volatile boolean enabled;

    /** Adds the energy of 16-bit little-endian PCM, from position to limit, to the current step. */
    public synchronized void write(ByteBuffer pcm) {
        if (!enabled) return;
        long step = SystemClock.uptimeMillis() / 20L;
        if (step > last) {
            // Steps without audio since the last write are silent.
            for (long s = Math.max(last + 1, step - STEPS + 1); s <= step; s++) levels[(int) (s % STEPS)] = 0f;
            if (first < 0) first = step;
            last = step;
        }
        ByteBuffer samples = pcm.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        double energy = 0;
        // The loop stops when fewer than two bytes remain, so an odd trailing byte is ignored;
        // reads are absolute, so no position moves.
        for (int i = samples.position(); i + 1 < samples.limit(); i += 2) {
            double sample = samples.getShort(i);
            energy += sample * sample;
        }
        levels[(int) (last % STEPS)] += (float) energy;
    }

    public synchronized double bufferedSeconds() {
        // E.g. first 100 and last 149 give 50 steps, which is 1.0 s.
        return first < 0 ? 0.0 : (last - first + 1) * 0.02;
    }

    /** The levels of steps from (inclusive) to to (exclusive); steps not held are 0. */
    public synchronized float[] window(long from, long to) {
        float[] out = new float[(int) (to - from)];
        // Steps before first or older than the ring stay 0; a range whose to lies below from
        // throws NegativeArraySizeException.
        for (long s = Math.max(from, Math.max(first, last - STEPS + 1)); s < to && s <= last; s++) {
            out[(int) (s - from)] = levels[(int) (s % STEPS)];
        }
        return out;
    }

    public synchronized void reset() {
        first = -1;
        last = -1;
        Arrays.fill(levels, 0f);
    }
}
