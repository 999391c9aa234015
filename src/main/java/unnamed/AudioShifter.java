/*
 * Delays the commentary by adding up pending milliseconds and keeping only the latest scheduled
 * resume in effect.
 */
package unnamed;

import java.util.function.Consumer;

/**
 * Holds the commentary back: shift pauses it and hands a resume to the scheduler, which runs it
 * once pendingMs has passed. A resume from an older generation does nothing.
 */
public final class AudioShifter {

    private final Consumer<Object> scheduler;
    private final Action pause;
    private final Action resume;
    public int generation;
    public long pendingMs;

    public AudioShifter(Consumer<Object> scheduler, Action pause, Action resume) {
        this.scheduler = scheduler;
        this.pause = pause;
        this.resume = resume;
    }

    public void shift(double seconds) {
        pendingMs += (long) (seconds * 1000);
        // Each shift overrides the earlier ones: after shift(2) then shift(3), both resumes are
        // queued, but only the second matches generation and clears the 5000 ms total.
        final int gen = ++generation;
        pause.invoke();
        scheduler.accept((Runnable) () -> {
            if (gen != generation) return;
            pendingMs = 0L;
            resume.invoke();
        });
    }
}
