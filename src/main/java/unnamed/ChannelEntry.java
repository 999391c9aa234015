/*
 * Immutable data for one overlay channel row; only name reaches the numbered label built in
 * OverlayCallback.
 */
package unnamed;

/** A channel row of the overlay. */
public final class ChannelEntry {

    public final String name;
    public final String description;
    public final boolean marked;

    public ChannelEntry(String name, String description, boolean marked) {
        this.name = name;
        this.description = description;
        this.marked = marked;
    }
}
