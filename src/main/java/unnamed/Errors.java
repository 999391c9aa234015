/*
 * Turns a code string into a thrown IllegalStateException; fail never returns normally.
 */
package unnamed;

public final class Errors {

    /** Always throws; the caller's catch turns the exception into its result. */
    public static void fail(String code) {
        throw new IllegalStateException(code);
    }
}
