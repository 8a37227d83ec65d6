package unnamed;

import android.speech.SpeechRecognizer;

/**
 * Holds voice input: the owner, the recognition callback, the current recognizer (worker) and a
 * store.
 */
public final class Listener {
    public final Object owner;
    public final Object callback;
    /**
     * Holds a SpeechRecognizer, which cancel casts it to; null when no recognition runs.
     */
    public Object worker;
    public Object store;

    public Listener(Object owner, Object callback) {
        this.owner = owner;
        this.callback = callback;
    }

    /** Ends and destroys the current recognizer, if any. */
    public void cancel() {
        SpeechRecognizer recognizer = (SpeechRecognizer) worker;
        // Cleared first, so calling cancel again does nothing.
        worker = null;
        if (recognizer != null) {
            recognizer.cancel();
            // After destroy the recognizer cannot be used again; the next start needs a new one.
            recognizer.destroy();
        }
    }
}
