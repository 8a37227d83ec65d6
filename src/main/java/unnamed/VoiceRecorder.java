package unnamed;

import android.media.MediaRecorder;

import java.io.File;

/** The keyboard's voice recording: the service, the running recorder and its file. */
public final class VoiceRecorder {
    public final Object service;
    /**
     * A MediaRecorder while recording, null otherwise.
     */
    public Object recorder;
    public File file;

    public VoiceRecorder(Object service) {
        this.service = service;
    }

    /** Stops and releases a running recorder, and answers the last file's path (null if none). */
    public String stop() {
        MediaRecorder running = (MediaRecorder) recorder;
        // Cleared first, so a second stop only returns the path.
        recorder = null;
        if (running != null) {
            try {
                running.stop();
            } catch (RuntimeException ignored) {
                // stop throws when nothing was recorded; the recorder is released all the same
            }
            running.release();
        }
        // The path is returned even when nothing ran or stop threw; file is not cleared, so
        // repeated calls give the same path.
        return file != null ? file.getAbsolutePath() : null;
    }
}
