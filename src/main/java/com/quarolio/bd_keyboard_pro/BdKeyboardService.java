/*
 * Builds an embedded engine when the service is created, wires three method channels
 * ("bdkeyboard/ime", "bdkeyboard/device", "bdkeyboard/meeting") to it, runs its "keyboardMain"
 * entrypoint, then listens for clipboard and network changes. onCreateInputView hosts the engine
 * in a fixed-height frame. The input callbacks forward editor and selection data as maps over the
 * ime channel and update the engine's lifecycle notifier. The engine and methodChannel fields are
 * the shared state every callback null-checks. onDestroy releases listeners, recordings, sounds,
 * view and engine in turn.
 */
package com.quarolio.bd_keyboard_pro;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.inputmethodservice.InputMethodService;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import unnamed.Channel;
import unnamed.ChannelHandler;
import unnamed.ClipboardWatcher;
import unnamed.DelayedTask;
import unnamed.Engine;
import unnamed.EngineView;
import unnamed.Entrypoint;
import unnamed.HandlerInitializer;
import unnamed.InsetsListener;
import unnamed.KeyValue;
import unnamed.LazyValue;
import unnamed.LifecycleNotifier;
import unnamed.Listener;
import unnamed.Loader;
import unnamed.MapBuilder;
import unnamed.MethodCallRouter;
import unnamed.NetworkWatcher;
import unnamed.ScriptExecutor;
import unnamed.Strings;
import unnamed.ViewDelegate;
import unnamed.VoiceListener;
import unnamed.VoiceRecorder;

/**
 * Input method service that runs the keyboard UI in an embedded engine and
 * bridges it to the Android IME APIs (input lifecycle, clipboard, network,
 * vibration and voice input).
 */
public final class BdKeyboardService extends InputMethodService {

    /**
     * Converted to pixels in onCreateInputView by multiplying by display density, e.g. 290 dp at
     * density 2.75 gives 797.5, truncated to 797 px.
     */
    private static final int DEFAULT_KEYBOARD_HEIGHT_DP = 290;
    public Engine engine;
    public EngineView keyboardView;
    public Channel methodChannel;
    /**
     * Read only when the input view is built, so a new value applies to views created after the
     * change.
     */
    public int keyboardHeightDp = DEFAULT_KEYBOARD_HEIGHT_DP;
    /**
     * Opaque ARGB value (alpha 0xFF) painted behind the keyboard view on the root frame.
     */
    public int backgroundColor = 0xFFE8EAED;
    public FrameLayout rootLayout;
    public SoundPool soundPool;
    /**
     * restartPendingTask gets its Handler through get() on this holder.
     */
    public final LazyValue mainHandler = new LazyValue(new HandlerInitializer(this));
    /**
     * Kept as one final instance so restartPendingTask can remove the exact runnable it posted
     * earlier.
     */
    public final DelayedTask pendingRunnable = new DelayedTask(0, this);
    public final NetworkWatcher networkCallback = new NetworkWatcher(this);
    public Listener voiceRecognizer;
    public VoiceRecorder audioRecorder;
    public ConnectivityManager connectivityManager;
    public ClipboardManager clipboardManager;
    public final ClipboardWatcher clipChangedListener = new ClipboardWatcher(this);
    public final LinkedHashMap soundIds = new LinkedHashMap<>();

    // ── lifecycle ────────────────────────────────────────────────────────────

    @Override
    public void onCreate() {
        super.onCreate();

        // Audio recorder and voice input are set up before the engine starts.
        audioRecorder = new VoiceRecorder(this);

        // Created here because onFinishInputView and onDestroy call cancel() on it without a null
        // check.
        voiceRecognizer = new Listener(this, new VoiceListener(0, this));

        // Initialization is started only once per loader; ensureInitialized is still called every
        // time, and its appInfo supplies the assets path used by the entrypoint below.
        Loader engineHolder = Channel.instance().loader;
        if (!engineHolder.initialized) {
            engineHolder.startInitialization(getApplicationContext());
        }
        engineHolder.ensureInitialized(getApplicationContext(), null);

        Engine g = new Engine(this);
        ScriptExecutor exec = g.executor;

        // --- ime bridge ---
        Channel mc = new Channel(exec.messenger, "bdkeyboard/ime");
        // This channel is also kept as methodChannel, through which the service sends its outgoing
        // onStartInput, onFinishInput and onSelectionUpdate calls.
        mc.setHandler(new ChannelHandler(0, this));

        // --- device bridge ---
        new Channel(exec.messenger, "bdkeyboard/device").setHandler(new MethodCallRouter(this, 0));

        // --- meeting bridge ---
        new Channel(exec.messenger, "bdkeyboard/meeting").setHandler(new MethodCallRouter(this, 1));

        // --- run the entrypoint ---
        exec.run(new Entrypoint(engineHolder.appInfo.assetsPath, "keyboardMain"), null);

        // The fields are assigned only after the entrypoint has been started, so lifecycle
        // callbacks that null-check engine and methodChannel skip the engine until it is running.
        this.engine = g;
        this.methodChannel = mc;

        // --- clipboard listener ---
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Registers the final clipChangedListener instance, which onDestroy removes again by the
        // same reference.
        clipboardManager.addPrimaryClipChangedListener(clipChangedListener);

        // --- network listener ---
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // A failed registration is swallowed so service creation still finishes;
        // connectivityManager is already assigned, so hasUsableNetwork keeps working.
        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception ignored) {
        }

    }

    // ── input view creation ──────────────────────────────────────────────────

    @Override
    public View onCreateInputView() {
        // Each call builds a new EngineView for the same engine, so any previous view is detached
        // first.
        if (keyboardView != null) keyboardView.detach();

        EngineView kView = new EngineView(this, new ViewDelegate(this));
        // Throws NullPointerException if onCreate has not assigned engine yet.
        kView.attach(Objects.requireNonNull(engine));
        keyboardView = kView;

        FrameLayout root = new FrameLayout(this);
        // The dp height becomes pixels for the display; the cast truncates toward zero.
        int heightPx = (int) (keyboardHeightDp * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams kbParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, heightPx);
        root.addView(kView, kbParams);
        root.setBackgroundColor(backgroundColor);

        root.setOnApplyWindowInsetsListener(new InsetsListener());

        this.rootLayout = root;
        return root;
    }

    // ── lifecycle ────────────────────────────────────────────────────────────

    @Override
    public void onDestroy() {
        // 1. clipboard listener
        clipboardManager.removePrimaryClipChangedListener(clipChangedListener);
        // 2. network callback
        try {
            ConnectivityManager cm = connectivityManager;
            // Unregistration is guarded like registration in onCreate, so a failure here does not
            // stop the rest of the teardown.
            if (cm != null) cm.unregisterNetworkCallback(networkCallback);
        } catch (Exception ignored) {
        }
        // 3. recorded file
        String recPath = audioRecorder.stop();
        // Any recording file whose path stop() returns is deleted, so it does not outlive the
        // service.
        if (recPath != null) new File(recPath).delete();
        // 4. voice recognizer
        voiceRecognizer.cancel();
        // 5. sound pool
        SoundPool sp = soundPool;
        // soundPool may never have been assigned, hence the null check before release.
        if (sp != null) sp.release();
        // 6. engine
        EngineView kv = keyboardView;
        // The view is detached before the engine is destroyed, and engine is cleared so later
        // callbacks see null and do nothing.
        if (kv != null) kv.detach();
        Engine g = engine;
        if (g != null) g.destroy();
        engine = null;
        super.onDestroy();
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        // Returning false keeps the keyboard out of fullscreen extract mode, even in landscape.
        return false;
    }

    @Override
    public void onStartInputView(EditorInfo editorInfo, boolean restarting) {
        super.onStartInputView(editorInfo, restarting);
        Engine g = engine;
        if (g != null) {
            LifecycleNotifier ctrl = g.lifecycle;
            // Passes code 2 with the notifier's current state unchanged; nothing happens when the
            // engine has no lifecycle notifier.
            if (ctrl != null) ctrl.update(2, ctrl.currentState);
        }
        Channel mc = methodChannel;
        if (mc != null) {
            // The editor fields go to the engine as a map built by editorInfoToMap.
            mc.invoke("onStartInput", editorInfoToMap(editorInfo), null);
        }
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        super.onFinishInputView(finishingInput);

        // Stop voice input
        voiceRecognizer.cancel();

        View rl = rootLayout;
        // Clears any keep-screen-on flag on the root layout once the input view is finished.
        if (rl != null) rl.setKeepScreenOn(false);

        Channel mc = methodChannel;
        if (mc != null) {
            // The order is the reverse of onStartInputView: the channel is told first, then the
            // lifecycle notifier gets code 3.
            mc.invoke("onFinishInput", null, null);
        }
        Engine g = engine;
        if (g != null) {
            LifecycleNotifier ctrl = g.lifecycle;
            if (ctrl != null) ctrl.update(3, ctrl.currentState);
        }
    }

    @Override
    public void onUpdateSelection(
            int oldSelStart, int oldSelEnd,
            int newSelStart, int newSelEnd,
            int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(
                oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                candidatesStart, candidatesEnd);

        Channel mc = methodChannel;
        if (mc != null) {
            // Only the new selection and candidate range are sent; the old selection values are
            // dropped.
            mc.invoke("onSelectionUpdate", MapBuilder.of(new KeyValue[] {
                    new KeyValue("selStart", newSelStart),
                    new KeyValue("selEnd", newSelEnd),
                    new KeyValue("candidatesStart", candidatesStart),
                    new KeyValue("candidatesEnd", candidatesEnd)}), null);
        }
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    /** Re-posts the pending task on the main handler with a 700 ms delay. */
    public static final void restartPendingTask(BdKeyboardService service) {
        // removeCallbacks before postDelayed means repeated calls push the task back rather than
        // queue copies, e.g. calls at 0 ms and 500 ms run the task once at 1200 ms.
        LazyValue handlerHolder = service.mainHandler;
        Handler handler = (Handler) handlerHolder.get();
        DelayedTask task = service.pendingRunnable;
        handler.removeCallbacks(task);
        ((Handler) handlerHolder.get()).postDelayed(task, 700L);
    }

    /**
     * actionLabel is a CharSequence, so it is turned into a String, or null when absent; the other
     * fields are copied as they are.
     */
    public static Map editorInfoToMap(EditorInfo info) {
        return MapBuilder.of(new KeyValue[] {
                new KeyValue("inputType", info.inputType),
                new KeyValue("imeOptions", info.imeOptions),
                new KeyValue("actionLabel", info.actionLabel != null
                        ? info.actionLabel.toString() : null),
                new KeyValue("packageName", info.packageName),
                new KeyValue("fieldId", info.fieldId)});
    }

    public final void vibratePattern(long[] timings, int[] amplitudes) {
        Vibrator v;
        // API 31+ obtains the default vibrator through VibratorManager; older releases use
        // VIBRATOR_SERVICE and cast only when the object really is a Vibrator.
        if (Build.VERSION.SDK_INT >= 31) {
            VibratorManager vm = getSystemService(VibratorManager.class);
            v = vm != null ? vm.getDefaultVibrator() : null;
        } else {
            Object raw = getSystemService(VIBRATOR_SERVICE);
            v = raw instanceof Vibrator ? (Vibrator) raw : null;
        }
        // Devices without a vibrator are skipped silently.
        if (v == null || !v.hasVibrator()) return;
        // With amplitude control the two arrays must be the same length; without it the amplitudes
        // are ignored. Repeat index -1 plays the pattern once.
        VibrationEffect effect = v.hasAmplitudeControl()
                ? VibrationEffect.createWaveform(timings, amplitudes, -1)
                : VibrationEffect.createWaveform(timings, -1);
        v.vibrate(effect);
    }

    /**
     * Returns true if the active network has INTERNET and VALIDATED, and also
     * when no ConnectivityManager is available.
     */
    public final boolean hasUsableNetwork() {
        ConnectivityManager cm = connectivityManager;
        if (cm == null) return true;
        // When there are no capabilities to read, for example with no active network, the network
        // counts as unusable.
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps == null) return false;
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Reads the text of the primary clip and its sensitivity flag. Returns null
     * when the clipboard is empty, blank or unreadable.
     */
    public final Map readClipboardText() {
        ClipData clip = null;
        try {
            // A SecurityException leaves clip null, so an unreadable clipboard gives the same null
            // result as an empty one.
            clip = clipboardManager.getPrimaryClip();
        } catch (SecurityException ignored) {
        }
        if (clip == null || clip.getItemCount() == 0) return null;

        // Only the first item is used; coerceToText also gives text for URI or intent items.
        CharSequence cs = clip.getItemAt(0).coerceToText(this);
        String text = cs != null ? cs.toString() : null;
        // Whitespace-only text such as "   " is treated like an empty clipboard.
        if (text == null || Strings.isBlank(text)) return null;

        // On API 33+ a clip may be flagged as sensitive (e.g. passwords).
        boolean sensitive = false;
        if (Build.VERSION.SDK_INT >= 33) {
            // The sensitive flag stays false when the description has no extras or lacks the key.
            PersistableBundle extras = clip.getDescription().getExtras();
            if (extras != null) {
                sensitive = extras.getBoolean(
                        ClipDescription.EXTRA_IS_SENSITIVE, false);
            }
        }
        return MapBuilder.of(new KeyValue[] {
                new KeyValue("text", text),
                new KeyValue("sensitive", sensitive)});
    }

}
