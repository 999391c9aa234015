/*
 * Caches a value built on the first get, including null.
 */
package unnamed;

/** Makes its value on the first get and hands the same value out after that. */
public final class LazyValue {

    private Action initializer;
    private Object value;

    public LazyValue(Action initializer) {
        this.initializer = initializer;
    }

    public synchronized Object get() {
        if (initializer != null) {
            value = initializer.invoke();
            // Cleared only after invoke returns, so an initializer that throws runs again on the
            // next get.
            initializer = null;
        }
        return value;
    }
}
