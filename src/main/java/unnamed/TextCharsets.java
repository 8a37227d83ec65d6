package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The charset text files are read and written in. */
public final class TextCharsets {
    /**
     * UTF-8 is also used for the multipart head and for reading the server's reply.
     */
    public static final Charset DEFAULT = StandardCharsets.UTF_8;

    private TextCharsets() {
    }
}
