package unnamed;

import android.os.Handler;
import android.os.Looper;

/** The handler shared by everything that answers on the main thread. */
public final class MainThread {
    /**
     * Made when the class is first loaded; work posted to it from worker threads runs on the main
     * thread.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    private MainThread() {
    }
}
