package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.quarolio.bd_keyboard_pro.BdKeyboardService;
import com.quarolio.bd_keyboard_pro.MainActivity;
import com.quarolio.bd_keyboard_pro.MeetingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone around the app, in Robolectric: it starts the keyboard service, an editor to type
 * into and MainActivity as Android would, and plays the device's part (window, editor, picker,
 * permission answers, speech, network). The console host and the tests drive the app through it.
 */
public final class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<BdKeyboardService> keyboard = Robolectric.buildService(BdKeyboardService.class).create();
    public final BdKeyboardService service = keyboard.get();
    public final ActivityController<Activity> editorActivity = Robolectric.buildActivity(Activity.class).setup();
    public final EditText editor = new EditText(editorActivity.get());
    public final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    public ServiceController<MeetingService> meeting;
    private boolean inputStarted;
    private int selStart;
    private int selEnd;

    public Phone() {
        // The device has a speech recognizer, and each recording plays for one second.
        ComponentName recognizer = new ComponentName("com.android.speech", "com.android.speech.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        editorActivity.get().setContentView(editor);
        editor.requestFocus();
        editorActivity.windowFocusChanged(true);
        // The system gives the keyboard's window its token before it is first shown.
        ReflectionHelpers.callInstanceMethod(service.getWindow(), "setToken",
                ReflectionHelpers.ClassParameter.from(IBinder.class, new Binder()));
        input(EditorInfo.TYPE_CLASS_TEXT, 0);
    }

    /** (Re)starts input on the editor with that editor info, and shows the keyboard. */
    public void input(int inputType, int imeOptions) {
        editor.setInputType(inputType);
        editor.setImeOptions(imeOptions);
        EditorInfo info = new EditorInfo();
        InputConnection connection = editor.onCreateInputConnection(info);
        info.packageName = app.getPackageName();
        info.fieldId = editor.getId();
        InputMethod method = service.onCreateInputMethodInterface();
        if (inputStarted) method.restartInput(connection, info);
        else method.startInput(connection, info);
        inputStarted = true;
        service.showWindow(true);
        idle();
    }

    /** Sends a call to a channel as the UI would: ime, device, meeting (the keyboard's) or app. */
    public Reply call(String channel, String method, Object arguments) {
        Engine engine = channel.equals("app") ? main.get().engine : service.engine;
        Channel target = engine.executor.messenger.get(channel.equals("app") ? "bdkeyboard/app" : "bdkeyboard/" + channel);
        Reply reply = new Reply();
        if (target == null) reply.notImplemented();
        else target.send(method, arguments, reply);
        idle();
        return reply;
    }

    /** Runs what is due on the main looper, then tells the keyboard of a changed selection. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        int start = editor.getSelectionStart();
        int end = editor.getSelectionEnd();
        if (start != selStart || end != selEnd) {
            service.onUpdateSelection(selStart, selEnd, start, end,
                    BaseInputConnection.getComposingSpanStart(editor.getText()),
                    BaseInputConnection.getComposingSpanEnd(editor.getText()));
            selStart = start;
            selEnd = end;
        }
    }

    /**
     * Takes the intents the app started since the last call. MainActivity gets each one as a new
     * intent (it is single-top); a MeetingService intent runs the service as Android would.
     */
    public List<Intent> started() {
        // Robolectric hands back the most recent start first.
        List<Intent> activities = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) activities.add(0, intent);
        List<Intent> services = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) services.add(0, intent);
        for (Intent intent : activities) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
                main.newIntent(intent);
            }
        }
        for (Intent intent : services) {
            if (meeting == null) meeting = Robolectric.buildService(MeetingService.class, intent).create();
            meeting.withIntent(intent).startCommand(0, 1);
            if (shadowOf(meeting.get()).isStoppedBySelf()) {
                meeting.destroy();
                meeting = null;
            }
        }
        idle();
        activities.addAll(services);
        return activities;
    }

    /** Answers the activity's open picker with that file, or cancels it (null). */
    public void pick(String path) {
        ShadowActivity.IntentForResult last = null;
        for (ShadowActivity.IntentForResult next; (next = shadowOf(main.get()).getNextStartedActivityForResult()) != null; ) {
            if (!next.intent.getAction().equals("android.content.pm.action.REQUEST_PERMISSIONS")) last = next;
        }
        if (last == null) return;
        shadowOf(main.get()).receiveResult(last.intent, path != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                path != null ? new Intent().setData(Uri.fromFile(new File(path))) : null);
        idle();
    }

    /** Answers the pending permission request; yes also grants it. */
    public void permit(boolean yes) {
        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        if (request == null) return;
        if (yes) shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Android answers through the activity's own dispatch, which also ends the pending request.
        ReflectionHelpers.callInstanceMethod(main.get(), "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)));
        idle();
    }

    /** The speech recognizer hears the text: partial, then final results. */
    public void speak(String text) {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (recognizer == null) return;
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        shadowOf(recognizer).triggerOnPartialResults(results);
        shadowOf(recognizer).triggerOnResults(results);
        idle();
    }

    /** The network comes (validated) or goes. */
    public void net(boolean on) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(manager);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadow.setNetworkCapabilities(network, on ? capabilities : null);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadow.getNetworkCallbacks())) {
            if (on) callback.onCapabilitiesChanged(network, capabilities);
            else callback.onLost(network);
        }
        idle();
    }

    /** One call's answer, kept as the console prints it. */
    public static final class Reply implements ResultCallback {
        public String answer;
        public Object value;
        public Object details;

        @Override
        public void success(Object result) {
            value = result;
            answer = "success " + Channel.json(result);
        }

        @Override
        public void error(String code, String message, Object details) {
            this.details = details;
            answer = "error " + code + " " + message;
        }

        @Override
        public void notImplemented() {
            answer = "notImplemented";
        }
    }
}
