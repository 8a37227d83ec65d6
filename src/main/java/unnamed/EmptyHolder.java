/*
 * One shared, zero-size, read-only list: get always throws IndexOutOfBoundsException, and
 * AbstractList makes add and set throw UnsupportedOperationException.
 */
package unnamed;

import java.util.AbstractList;
import java.util.RandomAccess;

/** The shared empty list. */
public final class EmptyHolder extends AbstractList<Object> implements RandomAccess {
    public static final EmptyHolder INSTANCE = new EmptyHolder();

    private EmptyHolder() {
    }

    @Override
    public Object get(int index) {
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index);
    }

    @Override
    public int size() {
        return 0;
    }
}
