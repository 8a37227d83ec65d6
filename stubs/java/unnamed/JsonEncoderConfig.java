package unnamed;

import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in for the log transport's JSON encoder configuration: per class, an object encoder (the
 * object's fields, in order) or a value encoder (its text); the fallback takes any other object.
 */
public final class JsonEncoderConfig {
    public final Map<Class<?>, Function<Object, Map<String, Object>>> objectEncoders;
    public final Map<Class<?>, Function<Object, String>> valueEncoders;
    public final Function<Object, Map<String, Object>> fallbackEncoder;
    public final boolean ignoreNullValues;

    public JsonEncoderConfig(Map<Class<?>, Function<Object, Map<String, Object>>> objectEncoders,
            Map<Class<?>, Function<Object, String>> valueEncoders,
            Function<Object, Map<String, Object>> fallbackEncoder, boolean ignoreNullValues) {
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }
}
