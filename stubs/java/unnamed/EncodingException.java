package unnamed;

/** Stand-in for the log transport's encoding failure: a value with no encoder. */
public final class EncodingException extends Exception {
    public EncodingException(String message) {
        super(message);
    }
}
