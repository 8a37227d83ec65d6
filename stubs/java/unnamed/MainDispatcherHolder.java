package unnamed;

import android.os.Handler;
import android.os.Looper;

/** Stand-in for the coroutine runtime's holder of the main-thread dispatcher. */
public final class MainDispatcherHolder {
    public static final MainDispatcher dispatcher = new MainDispatcher(new Handler(Looper.getMainLooper()), false);
}
