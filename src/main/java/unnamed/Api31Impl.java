package unnamed;

import android.content.Context;
import android.media.MediaRecorder;

/** Calls that exist from API 31 on. */
public final class Api31Impl {
    private Api31Impl() {
    }

    /**
     * Callers must check for SDK_INT 31 or higher first; this constructor does not exist before
     * that.
     */
    public static MediaRecorder createMediaRecorder(Context context) {
        return new MediaRecorder(context);
    }
}
