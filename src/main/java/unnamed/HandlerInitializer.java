/*
 * Each get builds a new Handler on the main looper, so work posted to it runs on the UI thread;
 * wrapping it in LazyValue makes it once.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/** Makes the keyboard service's main-looper handler. */
public final class HandlerInitializer implements java.util.function.Supplier<Handler> {
    public final Object owner;

    public HandlerInitializer(Object owner) {
        this.owner = owner;
    }

    @Override
    public Handler get() {
        return new Handler(Looper.getMainLooper());
    }
}
