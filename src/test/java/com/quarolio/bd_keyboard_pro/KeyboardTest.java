/*
 * Robolectric tests that drive the keyboard service through Phone, with MicrophoneShadow installed
 * as a shadow for every test. phone.call sends a method on the ime or device channel and returns
 * the reply, with its value in value and its kind as text in answer (such as "success null").
 * Channel.sentToUi collects everything the service sends to the UI as "channel method json"
 * strings. The tests check the editor's text, service fields, shadows of system services and the
 * last sent entry.
 */
package com.quarolio.bd_keyboard_pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Insets;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.Vibrator;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.WindowInsets;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.Channel;
import unnamed.Engine;
import unnamed.EngineView;
import unnamed.MicrophoneShadow;
import unnamed.Phone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicrophoneShadow.class)
public class KeyboardTest {
    private Phone phone;
    private BdKeyboardService service;

    @Before
    public void start() {
        // The list is static and shared by all tests, so it is cleared before a new Phone is
        // built; indexes such as get(0) then refer to this test's messages only.
        Channel.sentToUi.clear();
        phone = new Phone();
        service = phone.service;
    }

    private String text() {
        return phone.editor.getText().toString();
    }

    @Test
    public void startsTheEngineAndReleasesEverythingOnDestroy() {
        Engine engine = service.engine;
        assertEquals("keyboardMain", engine.executor.entrypoint.function);
        assertEquals("flutter_assets", engine.executor.entrypoint.assetsPath);
        // Exactly these three channels are registered, no fewer and no more.
        assertEquals(Set.of("bdkeyboard/ime", "bdkeyboard/device", "bdkeyboard/meeting"), engine.executor.messenger.keySet());
        EngineView view = service.keyboardView;
        assertSame(engine, view.engine);
        // The height is 290 times the density, cut to whole pixels by the int cast; for example,
        // density 2.0 gives 580.
        assertEquals((int) (290 * service.getResources().getDisplayMetrics().density), view.getLayoutParams().height);
        assertEquals(0xFFE8EAED, ((ColorDrawable) service.rootLayout.getBackground()).getColor());

        // Destroy must end the engine, detach it from the view, drop the service's engine and
        // unregister every network callback.
        phone.keyboard.destroy();
        assertTrue(engine.destroyed);
        assertNull(view.engine);
        assertNull(service.engine);
        assertTrue(shadowOf(service.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        // Cleared so that any entry found afterwards could only come from the clipboard change
        // below; an empty list shows the clipboard no longer reaches the UI.
        Channel.sentToUi.clear();
        service.clipboardManager.setPrimaryClip(ClipData.newPlainText("x", "after"));
        assertTrue(Channel.sentToUi.isEmpty());
    }

    @Test
    public void editsTheEditorThroughTheImeChannel() {
        phone.call("ime", "commitText", "hello world");
        // 6 removes " world", a space plus five letters, leaving "hello".
        phone.call("ime", "deleteBefore", 6);
        assertEquals("hello", text());
        phone.call("ime", "setComposingText", "!?");
        // The composed "!?" stays in the text once composing is finished.
        phone.call("ime", "finishComposingText", null);
        assertEquals("hello!?", text());
        // A key event for KEYCODE_X is typed as a lowercase "x".
        phone.call("ime", "keyEvent", Map.of("code", KeyEvent.KEYCODE_X));
        assertEquals("hello!?x", text());
        phone.call("ime", "editAction", "selectAll");
        // selectAll covers all 8 characters of "hello!?x".
        assertEquals(8, phone.editor.getSelectionEnd() - phone.editor.getSelectionStart());
        phone.call("ime", "replaceAll", "new");
        assertEquals("new", text());
    }

    @Test
    public void sendsEditorEventsAndEngineStates() {
        assertEquals(2, service.engine.lifecycle.currentState);
        // The first message after Phone is set up is onStartInput with the editor's info as JSON;
        // only its start is compared.
        assertTrue(Channel.sentToUi.get(0).startsWith("bdkeyboard/ime onStartInput {\"inputType\":1,\"imeOptions\":6,"));
        phone.call("ime", "commitText", "ab");
        phone.editor.setSelection(0, 1);
        // The selection update reaches the UI only after the main looper runs; candidates of -1
        // mean there is no composing region.
        phone.idle();
        assertEquals("bdkeyboard/ime onSelectionUpdate {\"selStart\":0,\"selEnd\":1,\"candidatesStart\":-1,\"candidatesEnd\":-1}", last());
        // Granting the permission lets recognition start, so the hide below has a recognizer to
        // cancel.
        shadowOf(phone.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        phone.call("ime", "googleVoiceStart", "en");
        // Hiding the window sends onFinishInput with null, changes the engine's lifecycle state
        // and clears the recognizer.
        service.hideWindow();
        assertEquals("bdkeyboard/ime onFinishInput null", last());
        assertEquals(3, service.engine.lifecycle.currentState);
        assertNull(service.voiceRecognizer.worker);
    }

    private static String last() {
        return Channel.sentToUi.get(Channel.sentToUi.size() - 1);
    }

    @Test
    public void answersEditorQueries() {
        // With CAP_SENTENCES, an empty field asks for capitals, so capsMode answers true.
        phone.input(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 0);
        assertEquals(true, phone.call("ime", "capsMode", null).value);
        phone.call("ime", "commitText", "Hello there");
        // After a commit the cursor sits at the end, so the last 3 characters are "ere".
        assertEquals("ere", phone.call("ime", "textBeforeCursor", 3).value);
        phone.editor.setSelection(0, 5);
        assertEquals("Hello", phone.call("ime", "selectedText", null).value);
        assertEquals("Hello there", phone.call("ime", "allText", null).value);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                ((Map<?, ?>) phone.call("ime", "getEditorInfo", null).value).get("inputType"));
        service.hideWindow();
        // Once the window is hidden there is no editor, and getEditorInfo answers null.
        assertNull(phone.call("ime", "getEditorInfo", null).value);
        // TYPE_NULL asks for no capitals, so capsMode answers false.
        phone.input(InputType.TYPE_NULL, 0);
        assertEquals(false, phone.call("ime", "capsMode", null).value);
    }

    @Test
    public void readsWritesAndWatchesTheClipboard() {
        phone.call("ime", "setClipboard", "copied");
        // The keyboard's own copy is reported through the clipboard listener too, with sensitive
        // false.
        assertEquals("bdkeyboard/ime onClipboardChanged {\"text\":\"copied\",\"sensitive\":false}", last());
        assertEquals(Map.of("text", "copied", "sensitive", false), phone.call("ime", "getClipboard", null).value);
        // A clip marked with EXTRA_IS_SENSITIVE in its description extras is reported with
        // sensitive true.
        ClipData secret = ClipData.newPlainText("other app", "pa55");
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
        secret.getDescription().setExtras(extras);
        service.clipboardManager.setPrimaryClip(secret);
        assertEquals("bdkeyboard/ime onClipboardChanged {\"text\":\"pa55\",\"sensitive\":true}", last());
        // A clip of only spaces reads back as null, not as blank text.
        phone.call("ime", "setClipboard", "  ");
        assertNull(phone.call("ime", "getClipboard", null).value);
    }

    @Test
    public void playsCuesOnlyInNormalRingerModeAndVibrates() throws Exception {
        AudioManager audio = service.getSystemService(AudioManager.class);
        phone.call("ime", "cue", "error");
        assertTrue(shadowOf(service.soundPool).wasResourcePlayed(R.raw.voice_error));
        assertArrayEquals(new long[] {0, 40, 70, 60}, shadowOf(service.getSystemService(Vibrator.class)).getPattern());
        // In silent mode the start cue's sound is skipped, but its short vibration still happens.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        phone.call("ime", "cue", "start");
        assertFalse(shadowOf(service.soundPool).wasResourcePlayed(R.raw.voice_start));
        assertArrayEquals(new long[] {0, 12}, shadowOf(service.getSystemService(Vibrator.class)).getPattern());
        // The argument is the vibration time in milliseconds.
        phone.call("ime", "vibrate", 30);
        assertEquals(30, shadowOf(service.getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals("success null", phone.call("ime", "click", null).answer);
    }

    @Test
    public void recordsVoiceIntoOneCacheFile() {
        // Without RECORD_AUDIO the answer is "no_permission" rather than an error.
        assertEquals("no_permission", phone.call("ime", "startRecording", null).value);
        shadowOf(phone.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("ok", phone.call("ime", "startRecording", null).value);
        File first = service.audioRecorder.file;
        // The file is named voice_ plus digits with the .m4a extension and lies directly in the
        // cache folder.
        assertTrue(first.getName().matches("voice_\\d+\\.m4a") && first.getParentFile().equals(service.getCacheDir()));
        assertEquals(23101, phone.call("ime", "amplitude", null).value); // the peak of the recorded tone
        // stopRecording answers the file's path, and the file is kept for the caller.
        assertEquals(first.getAbsolutePath(), phone.call("ime", "stopRecording", null).value);
        assertTrue(first.exists());
        // A new start deletes the previous file, so at most one voice file stays in the cache.
        phone.call("ime", "startRecording", null);
        assertFalse(first.exists());
        File second = service.audioRecorder.file;
        // Cancelling deletes the running recording's file, and destroying the keyboard below does
        // the same.
        phone.call("ime", "cancelRecording", null);
        assertFalse(second.exists());
        phone.call("ime", "startRecording", null);
        File third = service.audioRecorder.file;
        phone.keyboard.destroy();
        assertFalse(third.exists());
    }

    @Test
    public void recognizesSpeechAndSendsResults() {
        assertEquals("no_permission", phone.call("ime", "googleVoiceStart", "en").value);
        shadowOf(phone.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("ok", phone.call("ime", "googleVoiceStart", "en").value);
        // Speech delivers a partial result and then the final one, each sent as a JSON string.
        phone.speak("good morning");
        assertEquals(List.of("bdkeyboard/ime onVoicePartial \"good morning\"", "bdkeyboard/ime onVoiceResult \"good morning\""),
                Channel.sentToUi.subList(Channel.sentToUi.size() - 2, Channel.sentToUi.size()));
        // The int code of ERROR_NO_MATCH is forwarded unchanged, as 7.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("bdkeyboard/ime onVoiceError 7", last());
        assertEquals("success null", phone.call("ime", "googleVoiceStop", null).answer);
        // Cancel ends and drops the recognizer, leaving worker null.
        phone.call("ime", "googleVoiceCancel", null);
        assertNull(service.voiceRecognizer.worker);
        // With the recognition service removed from the package manager, start answers
        // "unavailable".
        shadowOf(phone.app.getPackageManager()).removeService(new ComponentName("com.android.speech", "com.android.speech.Recognizer"));
        assertEquals("unavailable", phone.call("ime", "googleVoiceStart", "en").value);
    }

    @Test
    public void sizesColoursAndKeepsTheKeyboardWindow() {
        float density = service.getResources().getDisplayMetrics().density;
        // 200 times the density, cut to whole pixels, the same conversion as the default height.
        phone.call("ime", "setHeight", 200);
        assertEquals((int) (200 * density), service.keyboardView.getLayoutParams().height);
        // The colour is an ARGB int, here opaque black.
        phone.call("ime", "setBackground", 0xFF000000);
        assertEquals(0xFF000000, ((ColorDrawable) service.rootLayout.getBackground()).getColor());
        phone.call("ime", "keepScreenOn", true);
        assertTrue(service.rootLayout.getKeepScreenOn());
        phone.call("ime", "showImePicker", null);
        phone.call("ime", "hideKeyboard", null);
        phone.call("ime", "openSettings", null);
        // The first intent phone.started() returns is the settings launch of MainActivity.
        assertEquals(MainActivity.class.getName(), phone.started().get(0).getComponent().getClassName());
        // Insets of left 1, top 2, right 3 and bottom 4 give padding 1, 0, 3, 4, because
        // InsetsListener never pads the top.
        service.rootLayout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(1, 2, 3, 4)).build());
        assertEquals(List.of(1, 0, 3, 4), List.of(service.rootLayout.getPaddingLeft(), service.rootLayout.getPaddingTop(),
                service.rootLayout.getPaddingRight(), service.rootLayout.getPaddingBottom()));
    }

    @Test
    public void sendsTheNetworkState700msAfterTheLastChange() {
        // The test environment starts with no usable network.
        assertEquals(false, phone.call("ime", "isOnline", null).value);
        // The first change comes at 0 ms and the second at 500 ms; the second restarts the 700 ms
        // wait, so the report is due at 1200 ms.
        phone.net(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        phone.net(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(699));
        // At 1199 ms, 1 ms before the wait ends, nothing has been sent.
        assertFalse(last().contains("onNetworkChanged"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("bdkeyboard/ime onNetworkChanged true", last());
        // A single report shows the first change's timer was cancelled, not merely delayed.
        assertEquals(1, Channel.sentToUi.stream().filter(call -> call.contains("onNetworkChanged")).count());
        assertEquals(true, phone.call("ime", "isOnline", null).value);
    }

    @Test
    public void answersDeviceInfoAndOpensUrls() {
        Map<?, ?> info = (Map<?, ?>) phone.call("device", "info", null).value;
        // The key order itself is compared, so the answer map must keep the order its entries were
        // added in.
        assertEquals(List.of("model", "os_version", "version_code", "version_name"), List.copyOf(info.keySet()));
        // os_version is "Android", the release and the SDK level in brackets; the version code is
        // 1 and the name "1.0".
        assertEquals(List.of("Android " + Build.VERSION.RELEASE + " (35)", 1, "1.0"),
                List.of(info.get("os_version"), info.get("version_code"), info.get("version_name")));
        phone.call("device", "openUrl", "https://example.org/a");
        Intent view = phone.started().get(0);
        assertEquals(List.of(Intent.ACTION_VIEW, "https://example.org/a"), List.of(view.getAction(), view.getDataString()));
        // A method the device channel doesn't know is answered with notImplemented.
        assertEquals("notImplemented", phone.call("device", "battery", null).answer);
    }

    @Test
    public void performEnterTypesANewlineOnlyWithoutAnEnterAction() {
        // NO_ENTER_ACTION wins over IME_ACTION_DONE, so performEnter types a newline.
        phone.input(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_ACTION_DONE);
        phone.call("ime", "performEnter", null);
        assertEquals("\n", text());
        // With IME_ACTION_GO and no flag, the action goes to the editor instead, and the text
        // keeps its single newline.
        phone.input(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_GO);
        int[] action = {0};
        // The listener stores the action id and consumes any positive one.
        phone.editor.setOnEditorActionListener((view, id, event) -> (action[0] = id) > 0);
        phone.call("ime", "performEnter", null);
        assertEquals(EditorInfo.IME_ACTION_GO, action[0]);
        assertEquals("\n", text());
    }

    @Test
    public void deleteBackwardRemovesTheSelectionOrOneCharacter() {
        phone.call("ime", "commitText", "abcdef");
        // The selection 1–4 covers "bcd", so the first delete leaves "aef"; the cursor then sits
        // at 1, and the second delete removes "a".
        phone.editor.setSelection(1, 4);
        phone.call("ime", "deleteBackward", null);
        assertEquals("aef", text());
        phone.call("ime", "deleteBackward", null);
        assertEquals("ef", text());
    }

    @Test
    public void moveCursorSendsOneArrowKeyPerStepInTheSignsDirection() {
        List<Integer> keys = new ArrayList<>();
        // Only ACTION_DOWN events are recorded; keys.add returns true, so the listener returns
        // false and the editor still handles each key.
        phone.editor.setOnKeyListener((view, code, event) -> event.getAction() == KeyEvent.ACTION_DOWN && !keys.add(code));
        phone.call("ime", "moveCursor", -2);
        phone.call("ime", "moveCursor", 0);
        phone.call("ime", "moveCursor", 3);
        // -2 gives two presses of code 21, 0 gives none, and 3 gives three presses of code 22, in
        // call order.
        assertEquals(List.of(21, 21, 22, 22, 22), keys);
    }
}
