package unnamed;

import java.util.Collections;
import java.util.WeakHashMap;

/**
 * Its static initializer only builds a set, so loading the class has no lasting effect.
 */
public final class WeakSetFactory {
    static {
        // builds a weak-keyed set and discards it
        Collections.newSetFromMap(new WeakHashMap<>());
    }
}
