package unnamed;

import android.os.Handler;

/** Stand-in for the coroutine main-thread dispatcher and its immediate variant (inner). */
public final class MainDispatcher extends BaseDispatcher {
    public final Handler handler;
    public final MainDispatcher inner;

    public MainDispatcher(Handler handler, boolean immediate) {
        this.handler = handler;
        this.inner = immediate ? this : new MainDispatcher(handler, true);
    }
}
