package unnamed;

/**
 * Its static initializer picks the executor from the opt-in property. NONE is the only constant it
 * exposes.
 */
public abstract class MainDelaySetting {
    public static final int NONE = 0;

    static {
        // read for its side effect of initializing CoroutineConfig
        int configMode = CoroutineConfig.mode;
        String property = null;
        try {
            property = System.getProperty("kotlinx.coroutines.main.delay");
        } catch (SecurityException e) {
            // property not readable; treated as unset
        }
        // without the opt-in property the fallback executor is used
        if (property != null ? !Boolean.parseBoolean(property) : true) {
            FallbackExecutor executor = FallbackExecutor.INSTANCE;
        } else {
            BaseDispatcher defaultDispatcher = DispatcherRegistry.defaultDispatcher;
            MainDispatcher main = MainDispatcherHolder.dispatcher;
            MainDispatcher inner = main != null ? main.inner : null;
            if (main == null) {
                FallbackExecutor executor = FallbackExecutor.INSTANCE;
            }
        }
    }
}
