/*
 * Implements RecognitionListener by forwarding three events to the keyboard service's method
 * channel: partial and final results go as their first candidate string, and errors go as the raw
 * int code. The other callbacks do nothing. Nothing is sent while the service's methodChannel is
 * null.
 */
package unnamed;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.quarolio.bd_keyboard_pro.BdKeyboardService;

import java.util.List;

/** Sends the speech recognizer's partial results, results and errors to the UI. */
public final class VoiceListener implements RecognitionListener {
    public final int kind;
    public final Object target;

    public VoiceListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    private void send(String method, Object arguments) {
        Channel channel = ((BdKeyboardService) target).methodChannel;
        if (channel != null) channel.invoke(method, arguments, null);
    }

    /**
     * A null bundle or an empty list gives "", so the UI always gets a string, never null; only
     * the candidate at index 0 is sent.
     */
    private static String text(Bundle results) {
        List<String> texts = results != null ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
        return texts == null || texts.isEmpty() ? "" : texts.get(0);
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        send("onVoicePartial", text(partialResults));
    }

    @Override
    public void onResults(Bundle results) {
        send("onVoiceResult", text(results));
    }

    @Override
    public void onError(int error) {
        // The code is sent unchanged; for example, ERROR_NO_MATCH arrives as 7, as the keyboard
        // test checks.
        send("onVoiceError", error);
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
