package unnamed;

/** Stand-in for the coroutine runtime's default executor, used when no main delay is chosen. */
public final class FallbackExecutor {
    public static final FallbackExecutor INSTANCE = new FallbackExecutor();
}
