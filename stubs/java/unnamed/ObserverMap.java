package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the play-services callback registry: callbacks by key, in the order they came. */
public final class ObserverMap {
    public final Map<String, LifecycleCallback> map;

    public ObserverMap(int capacity) {
        this.map = new LinkedHashMap<>(capacity);
    }
}
