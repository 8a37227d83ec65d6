/*
 * Tests the meeting channel of Phone under Robolectric: recording start and stop, audio upload for
 * transcription, playback over a list of recordings, and handing files to other apps through a
 * content provider. Each test gets a fresh Phone and a loopback HTTP server. The server stores
 * every upload's Authorization header and body in uploads and answers with the next status queued
 * in statuses. A success reply carries the text "hello team" and a failure reply the body "busy",
 * so the answer shows which one came back. After each test the server stops and the static
 * AudioPlayer state is reset so playback cannot carry into the next test.
 */
package com.quarolio.bd_keyboard_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.AudioPlayer;
import unnamed.Channel;
import unnamed.MicrophoneShadow;
import unnamed.Phone;

/**
 * Runs on Robolectric with MicrophoneShadow registered as a shadow for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicrophoneShadow.class)
public class MeetingTest {
    private Phone phone;
    /**
     * The directory the "dir" call reports; recordings, transcripts and the test's own audio files
     * all live here.
     */
    private File dir;
    private HttpServer server;
    /** Each upload the test server received: its Authorization header, then its body. */
    private final List<String> uploads = new ArrayList<>();
    /** The status the test server answers each upload with, in turn; 200 once they run out. */
    private final List<Integer> statuses = new ArrayList<>();

    @Before
    public void start() throws IOException {
        // sentToUi is static, so it keeps messages from earlier tests unless it is cleared here;
        // handsRecordingsOnThroughTheMeetingsProvider reads its last entry.
        Channel.sentToUi.clear();
        phone = new Phone();
        // The "dir" reply's value is the directory path as a String.
        dir = new File((String) phone.call("meeting", "dir", null).value);
        // Port 0 lets the system pick a free port on the loopback address; url() reads the chosen
        // port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request adds two entries to uploads, so n requests give 2n entries;
        // retryTriesThreeTimesThenAnswersAnError relies on this when it expects 12.
        server.createContext("/", exchange -> {
            uploads.add(exchange.getRequestHeaders().getFirst("Authorization"));
            uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Queued statuses are used in order, one per request; once the queue is empty every
            // request gets 200.
            int status = statuses.isEmpty() ? 200 : statuses.remove(0);
            byte[] reply = (status == 200 ? "{\"text\":\"hello team\"}" : "busy").getBytes(StandardCharsets.UTF_8);
            // The content length is sent before the body, so it must match reply.length exactly.
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // These statics outlive the test, so the player from playsResumesAndMovesToTheNextPath is
        // cleared here along with its paths and index.
        AudioPlayer.player = null;
        AudioPlayer.paths = List.of();
        AudioPlayer.index = null;
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/audio/transcriptions";
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 seconds, and idles the main looper each round so
     * answers posted to the main thread arrive. It returns quietly on timeout, leaving the
     * caller's next assertion to fail.
     */
    private static void waitFor(Phone.Reply reply) throws InterruptedException {
        for (int i = 0; i < 200 && reply.answer == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Writes exactly the three bytes 1, 2, 3; the multipart check expects \1\2\3 and the provider
     * test expects a length of 3.
     */
    private File file(String name) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    @Test
    public void recordsAMeetingAndTranscribesItAfterStop() throws Exception {
        // A start with url, token and model answers true and starts an intent with action
        // "meeting.start" that carries the model.
        assertEquals(true, phone.call("meeting", "start", Map.of("url", url(), "token", "t0k", "model", "w1")).value);
        Intent start = phone.started().get(0);
        assertEquals(List.of("meeting.start", "w1"), List.of(start.getAction(), start.getStringExtra("model")));
        assertTrue(shadowOf(phone.meeting.get()).isLastForegroundNotificationAttached());
        Map<?, ?> status = (Map<?, ?>) phone.call("meeting", "status", null).value;
        // A second start while recording must leave the status unchanged: the same id and start
        // time as the first.
        phone.call("meeting", "start", Map.of());
        phone.started();
        assertEquals(status, phone.call("meeting", "status", null).value);
        phone.call("meeting", "stop", null);
        phone.started();
        assertNull(phone.meeting);
        // With no meeting running, status answers a map with a null id and a null startedAt.
        assertEquals("success {\"id\":null,\"startedAt\":null}", phone.call("meeting", "status", null).answer);
        // The transcript and the recording are named after the recording's id, as id.txt and
        // id.m4a.
        File transcript = new File(dir, status.get("id") + ".txt");
        // Polls for the transcript file for up to 10 seconds without idling the looper.
        for (int i = 0; i < 200 && !transcript.exists(); i++) Thread.sleep(50);
        assertTrue(new File(dir, status.get("id") + ".m4a").length() > 0);
        assertEquals("hello team", Files.readString(transcript.toPath()));
        // The token from start is sent as a Bearer Authorization header.
        assertEquals("Bearer t0k", uploads.get(0));
    }

    @Test
    public void retryUploadsAMultipartFormAndAnswersTheText() throws Exception {
        File audio = file("m.m4a");
        Phone.Reply reply = phone.call("meeting", "retry", Map.of("path", audio.getPath(), "url", url(),
                "model", "whisper-1", "language", "en", "prompt", "names"));
        waitFor(reply);
        assertEquals("hello team", reply.value);
        assertEquals("hello team", Files.readString(new File(dir, "m.txt").toPath()));
        // retry was given no token here, so the request carries no Authorization header.
        assertNull(uploads.get(0));
        String body = uploads.get(1);
        // Each form field is a part named after its key with a CRLF-separated value. The file part
        // uses the audio's file name, an audio/mp4 content type and the raw bytes 1, 2, 3.
        for (String part : new String[] {"name=\"model\"\r\n\r\nwhisper-1\r\n", "name=\"language\"\r\n\r\nen\r\n",
                "name=\"prompt\"\r\n\r\nnames\r\n", "name=\"file\"; filename=\"m.m4a\"\r\nContent-Type: audio/mp4\r\n\r\n\1\2\3\r\n"}) {
            assertTrue(part, body.contains(part));
        }
    }

    @Test
    public void retryTriesThreeTimesThenAnswersAnError() throws Exception {
        File audio = file("m.m4a");
        // First call: 500, then 503, then the default 200. The third attempt succeeds, which uses
        // 3 requests and 6 upload entries.
        statuses.addAll(List.of(500, 503));
        Phone.Reply reply = phone.call("meeting", "retry", Map.of("path", audio.getPath(), "url", url()));
        waitFor(reply);
        assertEquals("hello team", reply.value);
        // Second call: three 500s make it give up and answer with the status and the reply body.
        // The queued 200 is never used, so there are 3 more requests, and 6 + 6 = 12 entries.
        statuses.addAll(List.of(500, 500, 500, 200));
        reply = phone.call("meeting", "retry", Map.of("path", audio.getPath(), "url", url()));
        waitFor(reply);
        assertEquals("error transcription HTTP 500: busy", reply.answer);
        assertEquals(12, uploads.size());
    }

    @Test
    public void startWithANonStringValueStartsNothing() {
        // A non-String value in the start arguments answers an error and starts no intent.
        assertTrue(phone.call("meeting", "start", Map.of("minutes", 3)).answer.startsWith("error error"));
        assertTrue(phone.started().isEmpty());
    }

    @Test
    public void playsResumesAndMovesToTheNextPath() throws Exception {
        List<String> paths = List.of(file("a.m4a").getPath(), file("b.m4a").getPath());
        phone.call("meeting", "play", Map.of("paths", paths, "index", 0));
        MediaPlayer first = AudioPlayer.player;
        assertTrue(first.isPlaying());
        phone.call("meeting", "pause", null);
        // After pause the player stays active at index 0; the duration reported here is 1000 ms.
        assertEquals(Map.of("playing", false, "active", true, "index", 0, "pos", 0, "dur", 1000),
                phone.call("meeting", "playState", null).value);
        // Playing the index that is already loaded resumes the same MediaPlayer instead of making
        // a new one.
        phone.call("meeting", "play", Map.of("paths", paths, "index", 0));
        assertSame(first, AudioPlayer.player);
        assertTrue(first.isPlaying());
        // Advancing the clock by the 1000 ms duration finishes a.m4a, so playback moves to index 1
        // with a new player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, (int) AudioPlayer.index);
        assertNotSame(first, AudioPlayer.player);
        assertTrue(AudioPlayer.player.isPlaying());
        phone.call("meeting", "play", Map.of("paths", paths, "index", 0));
        assertEquals(0, (int) AudioPlayer.index);
        phone.call("meeting", "stopPlay", null);
        // stopPlay resets the whole state to inactive with a duration of 0 and empties the path
        // list.
        assertEquals(Map.of("playing", false, "active", false, "index", 0, "pos", 0, "dur", 0),
                phone.call("meeting", "playState", null).value);
        assertTrue(AudioPlayer.paths.isEmpty());
    }

    @Test
    public void handsRecordingsOnThroughTheMeetingsProvider() throws Exception {
        File audio = file("a.m4a");
        assertEquals(true, phone.call("meeting", "view", Map.of("path", audio.getPath(), "mime", "audio/mp4")).value);
        Intent view = phone.started().get(0);
        Uri uri = Uri.parse("content://com.quarolio.bd_keyboard_pro.meetings/meetings/a.m4a");
        assertEquals(List.of(Intent.ACTION_VIEW, uri, "audio/mp4"), List.of(view.getAction(), view.getData(), view.getType()));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(3, phone.app.getContentResolver().openInputStream(uri).readAllBytes().length);
        phone.call("meeting", "share", Map.of("path", audio.getPath(), "mime", "audio/mp4"));
        Intent send = phone.started().get(0).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // A path outside the meeting directory is refused with an error answer.
        assertTrue(phone.call("meeting", "view", Map.of("path", "/etc/hosts", "mime", "text/plain")).answer.startsWith("error"));
        phone.call("meeting", "shareText", "notes");
        assertEquals("notes", phone.started().get(0).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
        phone.call("meeting", "openApp", "meeting");
        phone.started();
        // openApp forwards its action to the UI as an onLaunchAction message with the action
        // JSON-quoted.
        assertEquals("bdkeyboard/app onLaunchAction \"meeting\"", Channel.sentToUi.get(Channel.sentToUi.size() - 1));
    }
}
