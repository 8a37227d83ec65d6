package unnamed;

/** Stand-in for the log transport's data encoder: wraps the JSON encoder configuration. */
public final class EncoderWrapper {
    public final Object delegate;

    public EncoderWrapper(Object delegate) {
        this.delegate = delegate;
    }
}
