/*
 * Tests the "app" channel that the settings UI uses. It covers launch actions passed from intents,
 * system pickers for images and text files, microphone and notification permission requests,
 * keyboard enabled and selected checks, and APK installs through the updates provider. Picker
 * tests drive a round trip: a call returns a pending Phone.Reply, phone.started() shows the intent
 * that was launched, and phone.pick or phone.permit supplies the user's result that completes the
 * reply. Only one picker or permission request is pending at a time; a new call answers the old
 * one right away.
 */
package com.quarolio.bd_keyboard_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import unnamed.Channel;
import unnamed.Phone;

@RunWith(RobolectricTestRunner.class)
public class SettingsAppTest {

    @Before
    public void start() {
        // sentToUi is static and answersTheLaunchActionOnceAndSendsLaterOnes compares the whole
        // list, so messages from earlier tests would break it.
        Channel.sentToUi.clear();
    }

    /**
     * Sends straight through the activity's "bdkeyboard/app" messenger and reads the value at
     * once, so it only suits methods that answer synchronously.
     */
    private static Object call(MainActivity activity, String method, Object arguments) {
        Phone.Reply reply = new Phone.Reply();
        activity.engine.executor.messenger.get("bdkeyboard/app").send(method, arguments, reply);
        return reply.value;
    }

    @Test
    public void answersTheLaunchActionOnceAndSendsLaterOnes() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("bdkeyboard.action", "voice");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // The launch action is handed out once; the second take answers null.
        assertEquals("voice", call(controller.get(), "takeLaunchAction", null));
        assertNull(call(controller.get(), "takeLaunchAction", null));
        // An action arriving after launch is pushed to the UI as a message rather than stored. The
        // list holds only this one message, so the launch action "voice" was never pushed.
        controller.newIntent(new Intent().putExtra("bdkeyboard.action", "meeting"));
        assertEquals(List.of("bdkeyboard/app onLaunchAction \"meeting\""), Channel.sentToUi);
    }

    private File file(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    public void copiesPickedImagesAndDeletesOnlyOlderCopiesOfTheirKind() throws Exception {
        Phone phone = new Phone();
        File files = phone.app.getFilesDir();
        // Pre-existing copies of each kind let the test check that a new pick deletes only older
        // files of the same prefix.
        File oldBackground = file(files, "keyboard_bg_1.img", "old");
        File oldProfile = file(files, "profile_1.img", "old");
        File picture = file(phone.app.getCacheDir(), "picture.png", "pixels");
        Phone.Reply reply = phone.call("app", "pickImage", null);
        assertEquals("image/*", phone.started().get(0).getType());
        phone.pick(picture.getPath());
        File background = new File((String) reply.value);
        // The copy is named keyboard_bg_<digits>.img and placed directly in filesDir.
        assertTrue(background.getName().matches("keyboard_bg_\\d+\\.img") && background.getParentFile().equals(files));
        assertEquals("pixels", Files.readString(background.toPath()));
        // Picking a background deleted the old background but kept the old profile image.
        assertEquals(List.of(false, true), List.of(oldBackground.exists(), oldProfile.exists()));
        reply = phone.call("app", "pickAvatar", null);
        phone.pick(picture.getPath());
        assertTrue(((String) reply.value).contains("/profile_"));
        // Picking an avatar deleted the old profile image and kept the new background.
        assertEquals(List.of(true, false), List.of(background.exists(), oldProfile.exists()));
    }

    @Test
    public void readsAndWritesTextFilesAndReportsCancelsAndFailures() throws Exception {
        Phone phone = new Phone();
        // The existing content is longer than the "{}" written next, so reading back exactly "{}"
        // shows the write replaced the whole file instead of overwriting only its start.
        File notes = file(phone.app.getCacheDir(), "notes.json", "{\"long\": \"older content\"}");
        Phone.Reply reply = phone.call("app", "saveTextFile", Map.of("text", "{}", "name", "notes.json"));
        Intent create = phone.started().get(0);
        // Saving opens a create-document picker for JSON, with the suggested name as its title.
        assertEquals(List.of(Intent.ACTION_CREATE_DOCUMENT, "application/json", "notes.json"),
                List.of(create.getAction(), create.getType(), create.getStringExtra(Intent.EXTRA_TITLE)));
        phone.pick(notes.getPath());
        assertEquals(true, reply.value);
        reply = phone.call("app", "openTextFile", null);
        phone.pick(notes.getPath());
        assertEquals("{}", reply.value);
        reply = phone.call("app", "openTextFile", null);
        // A cancelled pick answers success with null instead of an error.
        phone.pick(null);
        assertEquals("success null", reply.answer);
        reply = phone.call("app", "openTextFile", null);
        // A pick of a file that cannot be read answers an error whose message starts with "file ".
        phone.pick("/missing/notes.json");
        assertTrue(reply.answer.startsWith("error file "));
    }

    @Test
    public void aNewPickerCallAnswersThePendingOneWithNull() {
        Phone phone = new Phone();
        Phone.Reply first = phone.call("app", "pickImage", null);
        Phone.Reply second = phone.call("app", "openTextFile", null);
        // Starting a second picker answers the first one with null, while the second stays
        // pending.
        assertEquals("success null", first.answer);
        assertNull(second.answer);
    }

    @Test
    public void asksForTheMicrophoneAndNotifications() {
        Phone phone = new Phone();
        assertEquals(false, phone.call("app", "micGranted", null).value);
        Phone.Reply first = phone.call("app", "requestMic", null);
        // A second request while one is pending answers the first with false.
        phone.call("app", "requestMic", null);
        assertEquals(false, first.value);
        // Denies the request still pending from the second call before a fresh one is made.
        phone.permit(false);
        Phone.Reply reply = phone.call("app", "requestMic", null);
        // Microphone permission is requested with request code 42.
        assertEquals(42, shadowOf(phone.main.get()).getLastRequestedPermission().requestCode);
        phone.permit(true);
        assertEquals(true, reply.value);
        assertEquals(true, phone.call("app", "micGranted", null).value);
        // Once granted, requestMic answers true at once.
        assertEquals(true, phone.call("app", "requestMic", null).value);
        assertEquals("success null", phone.call("app", "requestNotifications", null).answer);
        // Notification permission is requested with request code 46 and the call answers null.
        assertEquals(46, shadowOf(phone.main.get()).getLastRequestedPermission().requestCode);
    }

    @Test
    public void tellsWhetherTheKeyboardIsEnabledAndSelected() {
        Phone phone = new Phone();
        assertEquals(false, phone.call("app", "isEnabled", null).value);
        // isEnabled turns true only once the enabled list holds an entry with this package and the
        // BdKeyboardService class name; the other keyboard's entry does not count.
        shadowOf(phone.app.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(List.of(
                new InputMethodInfo("com.other", "com.other.Ime", "Other", null),
                new InputMethodInfo(phone.app.getPackageName(), BdKeyboardService.class.getName(), "BD", null)));
        assertEquals(true, phone.call("app", "isEnabled", null).value);
        ContentResolver resolver = phone.app.getContentResolver();
        // A package that only shares this app's package name as a prefix must not count as
        // selected.
        Settings.Secure.putString(resolver, "default_input_method", "com.quarolio.bd_keyboard_pro_beta/.Ime");
        assertEquals(false, phone.call("app", "isSelected", null).value);
        Settings.Secure.putString(resolver, "default_input_method", "com.quarolio.bd_keyboard_pro/.BdKeyboardService");
        assertEquals(true, phone.call("app", "isSelected", null).value);
        phone.call("app", "openImeSettings", null);
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, phone.started().get(0).getAction());
        assertEquals("success null", phone.call("app", "showImePicker", null).answer);
    }

    @Test
    public void installsUpdatesThroughTheUpdatesProvider() throws Exception {
        Phone phone = new Phone();
        File updates = new File((String) phone.call("app", "updateDir", null).value);
        // updateDir is the "updates" folder under the cache directory.
        assertEquals(new File(phone.app.getCacheDir(), "updates"), updates);
        assertEquals(false, phone.call("app", "canInstallApks", null).value);
        shadowOf(phone.app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, phone.call("app", "canInstallApks", null).value);
        // file() writes straight into updates, so this relies on the directory existing after the
        // updateDir call.
        phone.call("app", "installApk", file(updates, "app-2.apk", "apk").getPath());
        Intent install = phone.started().get(0);
        // The install intent must carry exactly these two flags: a new task and read access to the
        // provider URI.
        assertEquals(List.of(Uri.parse("content://com.quarolio.bd_keyboard_pro.updates/updates/app-2.apk"),
                "application/vnd.android.package-archive", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION),
                List.of(install.getData(), install.getType(), install.getFlags()));
        phone.call("app", "openInstallPermission", null);
        phone.call("app", "openAppSettings", null);
        List<Intent> settings = phone.started();
        assertEquals(List.of(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Settings.ACTION_APPLICATION_DETAILS_SETTINGS),
                List.of(settings.get(0).getAction(), settings.get(1).getAction()));
        // The app details screen is opened for this package through a package: URI.
        assertEquals("package:com.quarolio.bd_keyboard_pro", settings.get(1).getDataString());
    }
}
