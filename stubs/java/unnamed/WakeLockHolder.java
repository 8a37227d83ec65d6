package unnamed;

import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the messaging wakeful-intent helper: the wake locks held for started intents. */
public final class WakeLockHolder {
    public static final String EXTRA_WAKE_LOCK_ID = "wakelockid";
    public static final Map<Integer, PowerManager.WakeLock> activeWakeLocks = new HashMap<>();

    private WakeLockHolder() {
    }

    /** Releases the wake lock held for the intent; false when it holds none. */
    public static boolean completeWakefulIntent(Intent intent) {
        PowerManager.WakeLock lock;
        synchronized (activeWakeLocks) {
            lock = activeWakeLocks.remove(intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0));
        }
        if (lock == null) return false;
        lock.release();
        return true;
    }
}
