package unnamed;

import android.util.Log;

/** Stand-in for the log transport's logger: writes to the Android log under a runtime tag. */
public final class TransportLog {
    private TransportLog() {
    }

    public static void error(String tag, String message, Throwable e) {
        Log.e("TransportRuntime." + tag, message, e);
    }

    public static void debug(String tag, String format, Object arg) {
        Log.d("TransportRuntime." + tag, String.format(format, arg));
    }
}
