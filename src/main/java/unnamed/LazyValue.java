package unnamed;

import java.util.function.Supplier;

/** A value made by its initializer on first use, then kept. */
public final class LazyValue {
    private final Supplier<?> initializer;
    private Object value;
    /**
     * A separate flag, so a null result is kept too and the initializer still runs only once.
     */
    private boolean made;

    public LazyValue(Supplier<?> initializer) {
        this.initializer = initializer;
    }

    /**
     * synchronized, so concurrent first calls make the value only once.
     */
    public synchronized Object get() {
        if (!made) {
            value = initializer.get();
            made = true;
        }
        return value;
    }
}
