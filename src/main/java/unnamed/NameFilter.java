/*
 * Holds a compiled name pattern chosen by kind; every kind other than 0 leaves pattern null.
 */
package unnamed;

import java.util.regex.Pattern;

public final class NameFilter {

    public final Pattern pattern;

    public NameFilter(int kind) {
        // Kind 0: 4K channel names, whose streams play without access-unit detection.
        pattern = kind == 0 ? Pattern.compile("4K|UHD|2160", Pattern.CASE_INSENSITIVE) : null;
    }
}
