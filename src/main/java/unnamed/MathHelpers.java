/*
 * Rounding helpers with two different tie rules.
 */
package unnamed;

public final class MathHelpers {

    /**
     * Ties round up: 2.5f gives 3 and -2.5f gives -2.
     */
    public static int roundToInt(float value) {
        return Math.round(value);
    }

    /** Rounds to the nearest whole number, ties to even. */
    public static double round(double value) {
        return Math.rint(value);
    }
}
