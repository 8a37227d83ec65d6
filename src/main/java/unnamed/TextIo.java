/*
 * Reads a reader to its end in 8192-character chunks into one string; the reader stays open, and
 * an empty reader gives "".
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

/** Reads all the text of a reader. */
public final class TextIo {
    private TextIo() {
    }

    public static String readText(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        for (int n; (n = reader.read(buffer)) != -1; ) text.append(buffer, 0, n);
        return text.toString();
    }
}
