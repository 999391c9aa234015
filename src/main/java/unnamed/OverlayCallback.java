/*
 * Formats the overlay's row labels for ChannelOverlay's adapter; unknown kinds return null.
 */
package unnamed;

import java.util.function.BiFunction;

/** The overlay's row labels from (position, item): kind 5 for channels, kind 6 for groups. */
public final class OverlayCallback implements BiFunction<Object, Object, Object> {

    private final int kind;

    public OverlayCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object position, Object item) {
        switch (kind) {
            case 5:
                // Position is zero-based, so row 0 named "News" reads "001  News"; positions from
                // 999 up give four digits.
                return String.format("%03d  %s", (Integer) position + 1, ((ChannelEntry) item).name);
            case 6:
                // A null label becomes the text "null".
                return String.valueOf(((ValuePair) item).second);
        }
        return null;
    }
}
