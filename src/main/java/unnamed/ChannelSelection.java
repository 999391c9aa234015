/*
 * Mutable cursor over count channels: current indexes the chosen one, and pauseAtEnd is fixed at
 * construction.
 */
package unnamed;

/** The selected channel; version counts the changes made by selectChannel. */
public final class ChannelSelection {

    public final int count;
    public final boolean pauseAtEnd;
    public int current;
    public int version;

    public ChannelSelection(int count, int current, boolean pauseAtEnd) {
        this.count = count;
        this.current = current;
        this.pauseAtEnd = pauseAtEnd;
    }
}
