package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs the app in Robolectric as a phone would (see Phone), starts the transcription
 * stand-in server, then reads lines from standard input and plays the UI's and the device's part.
 * The main looper's clock follows the wall clock, so delayed work (the network update, playback)
 * happens as it would on a phone. The README lists the lines.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicrophoneShadow.class)
public class ConsoleHost {
    private final List<Phone.Reply> waiting = new ArrayList<>();

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(ConsoleHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // the input ends here as at its end
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        TranscriptionServer server = new TranscriptionServer();
        Phone phone = new Phone();
        System.out.println("transcription server: " + server.url());
        System.out.println("ready");
        long clock = System.nanoTime();
        long quitAt = Long.MAX_VALUE / 2;
        // After quit the looper runs one more second, and up to 30 s while replies are on their way.
        while (System.nanoTime() < quitAt + 1_000_000_000L || !waiting.isEmpty() && System.nanoTime() < quitAt + 30_000_000_000L) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
            clock = now;
            phone.idle();
            report(phone);
            if (line == null || line.isBlank()) continue;
            if (line.trim().equals("quit")) {
                quitAt = Math.min(quitAt, now);
                continue;
            }
            try {
                handle(phone, line.trim());
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
            report(phone);
        }
        server.stop();
    }

    private void handle(Phone phone, String line) throws Exception {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "ime": case "device": case "meeting": case "app": {
                Object arguments = words.length > 2 ? plain(new JSONTokener(words[2]).nextValue()) : null;
                waiting.add(phone.call(words[0], words[1], arguments));
                break;
            }
            case "input":
                phone.input(words.length > 1 ? Integer.parseInt(words[1]) : EditorInfo.TYPE_CLASS_TEXT,
                        words.length > 2 ? Integer.parseInt(words[2]) : 0);
                break;
            case "finish":
                phone.service.hideWindow();
                phone.idle();
                break;
            case "select":
                phone.editor.setSelection(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                phone.idle();
                break;
            case "editor":
                System.out.println("editor: " + JSONObject.quote(phone.editor.getText().toString())
                        + " [" + phone.editor.getSelectionStart() + "," + phone.editor.getSelectionEnd() + "]");
                break;
            case "pick":
                phone.pick(words.length > 1 ? line.substring(5) : null);
                break;
            case "permit":
                phone.permit(words[1].equals("yes"));
                break;
            case "speak":
                phone.speak(line.substring(6));
                break;
            case "net":
                phone.net(words[1].equals("on"));
                break;
            default:
                System.out.println("unknown line: " + line);
        }
    }

    /** Prints the answered replies, the calls sent to the UI and the intents the app started. */
    private void report(Phone phone) {
        for (Iterator<Phone.Reply> it = waiting.iterator(); it.hasNext(); ) {
            Phone.Reply reply = it.next();
            if (reply.answer == null) continue;
            System.out.println("reply: " + reply.answer);
            it.remove();
        }
        for (String call : Channel.sentToUi) System.out.println("ui: " + call);
        Channel.sentToUi.clear();
        for (Intent intent : phone.started()) System.out.println("started: " + describe(intent));
        for (String call : Channel.sentToUi) System.out.println("ui: " + call);
        Channel.sentToUi.clear();
    }

    /** An intent's action (or class), data, type and extras; an intent among them is described too. */
    private static String describe(Intent intent) {
        Map<String, Object> extras = new LinkedHashMap<>();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                extras.put(key, value instanceof Intent ? "(" + describe((Intent) value) + ")"
                        : value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            }
        }
        return (intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName())
                + " " + intent.getData() + (intent.getType() != null ? " " + intent.getType() : "") + " " + extras;
    }

    /** JSON as the engine's codec hands it to Java: maps, lists, strings, numbers, booleans, null. */
    private static Object plain(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(plain(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
