package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds maps whose entries keep the order they are given in. */
public final class MapBuilder {
    private MapBuilder() {
    }

    public static Map<String, Object> of(KeyValue... entries) {
        Map<String, Object> map = new LinkedHashMap<>();
        // A repeated key keeps its first position and takes the last value; no entries give an
        // empty map.
        for (KeyValue entry : entries) map.put(entry.key, entry.value);
        return map;
    }
}
