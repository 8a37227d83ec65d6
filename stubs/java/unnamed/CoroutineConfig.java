package unnamed;

/** Stand-in for the coroutine runtime's debug settings; read for its loading alone. */
public final class CoroutineConfig {
    public static int mode;
}
