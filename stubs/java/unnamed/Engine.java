package unnamed;

import android.content.Context;

/** Stand-in for the Flutter engine: its executor (with the channels' messenger) and lifecycle. */
public final class Engine {
    public final Context context;
    public final ScriptExecutor executor = new ScriptExecutor();
    public final LifecycleNotifier lifecycle = new LifecycleNotifier();
    public boolean destroyed;

    public Engine(Context context) {
        this.context = context;
    }

    public void destroy() {
        destroyed = true;
        executor.messenger.clear();
    }
}
