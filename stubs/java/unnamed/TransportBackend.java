package unnamed;

/** Stand-in for the log transport's HTTP backend: its read timeout and its data encoder. */
public final class TransportBackend {
    public final int readTimeout;
    public final EncoderWrapper dataEncoder;

    public TransportBackend(int readTimeout, EncoderWrapper dataEncoder) {
        this.readTimeout = readTimeout;
        this.dataEncoder = dataEncoder;
    }
}
