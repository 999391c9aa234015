/*
 * Immutable polling settings for StreamMonitor.
 */
package unnamed;

/** How StreamMonitor polls: every intervalMs, each poll given timeoutMs to answer. */
public final class MonitorConfig {

    /**
     * Defaults: a poll every 5000 ms with 4000 ms to answer, so each wait ends before the next
     * poll is due; two stalled polls lead to a resume.
     */
    public static final MonitorConfig DEFAULT = new MonitorConfig(5000L, 4000L, 2);

    public final long intervalMs;
    public final long timeoutMs;
    /** Polls in a row in which the stream answers but the player does not play before it is resumed. */
    public final int stallPolls;

    public MonitorConfig(long intervalMs, long timeoutMs, int stallPolls) {
        this.intervalMs = intervalMs;
        this.timeoutMs = timeoutMs;
        this.stallPolls = stallPolls;
    }
}
