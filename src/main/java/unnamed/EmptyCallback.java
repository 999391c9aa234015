/*
 * A no-op Action; invoke always returns null.
 */
package unnamed;

/** A callback with nothing to do: the overlay's panel closes without further work here. */
public final class EmptyCallback implements Action {

    @Override
    public Object invoke() {
        return null;
    }
}
