package unnamed;

import android.content.Context;

/** Stand-in for the Flutter engine's loader: finds where the compiled UI's assets are. */
public final class Loader {
    public boolean initialized;
    public AppInfo appInfo;

    public void startInitialization(Context context) {
        initialized = true;
    }

    /**
     * This stub skips the engine's main-thread check and native library loading, and fixes the
     * assets path.
     */
    public void ensureInitialized(Context context, String[] args) {
        if (!initialized) {
            throw new IllegalStateException("ensureInitialized must be called after startInitialization");
        }
        if (appInfo == null) appInfo = new AppInfo("flutter_assets");
    }

    public static final class AppInfo {
        public final String assetsPath;

        public AppInfo(String assetsPath) {
            this.assetsPath = assetsPath;
        }
    }
}
