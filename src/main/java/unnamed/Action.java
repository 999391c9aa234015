/*
 * Single no-argument callback type behind buttons, lazy values and the commentary shifter.
 */
package unnamed;

/** Work without an argument. Where a caller wants an answer, it is returned; otherwise null. */
public interface Action {
    Object invoke();
}
