package unnamed;

import org.json.JSONObject;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

/** Stand-in for the log transport's JSON writer: writes a value with the configured encoders. */
public final class JsonObjectEncoder {
    public final Writer writer;
    private final Map<Class<?>, Function<Object, Map<String, Object>>> objectEncoders;
    private final Map<Class<?>, Function<Object, String>> valueEncoders;
    private final Function<Object, Map<String, Object>> fallbackEncoder;
    private final boolean ignoreNullValues;

    public JsonObjectEncoder(Writer writer, Map<Class<?>, Function<Object, Map<String, Object>>> objectEncoders,
            Map<Class<?>, Function<Object, String>> valueEncoders,
            Function<Object, Map<String, Object>> fallbackEncoder, boolean ignoreNullValues) {
        this.writer = writer;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    public JsonObjectEncoder add(Object value) throws IOException, EncodingException {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            writer.write(String.valueOf(value));
        } else if (value instanceof CharSequence) {
            writer.write(JSONObject.quote(value.toString()));
        } else if (value instanceof Collection) {
            String separator = "";
            writer.write('[');
            for (Object item : (Collection<?>) value) {
                writer.write(separator);
                add(item);
                separator = ",";
            }
            writer.write(']');
        } else if (value instanceof Map) {
            String separator = "";
            writer.write('{');
            for (Map.Entry<?, ?> field : ((Map<?, ?>) value).entrySet()) {
                if (field.getValue() == null && ignoreNullValues) continue;
                // Any key is turned into text with String.valueOf here, while the library's
                // encoder throws EncodingException for a map key that is not a String.
                writer.write(separator + JSONObject.quote(String.valueOf(field.getKey())) + ":");
                add(field.getValue());
                separator = ",";
            }
            writer.write('}');
        } else if (valueEncoders.containsKey(value.getClass())) {
            // Arrays fall through to these encoders or the fallback in this stub, while the
            // library's encoder writes arrays itself, byte arrays as Base64 text.
            add(valueEncoders.get(value.getClass()).apply(value));
        } else if (objectEncoders.containsKey(value.getClass())) {
            add(objectEncoders.get(value.getClass()).apply(value));
        } else if (fallbackEncoder != null) {
            add(fallbackEncoder.apply(value));
        } else {
            throw new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
        }
        return this;
    }

    public void finish() throws IOException {
        writer.flush();
    }
}
