package unnamed;

/** Stand-in for the coroutine runtime's dispatchers: the default one. */
public final class DispatcherRegistry {
    public static final BaseDispatcher defaultDispatcher = new BaseDispatcher();
}
