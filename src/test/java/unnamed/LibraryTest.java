/*
 * Tests a set of classes with short names directly under Robolectric. It covers gzip-compressed
 * JSON log uploads to a loopback server, the completion callbacks ChannelHandler runs on different
 * targets, database-backed upload scheduling, token refetch on one failure, key-event replies, and
 * a fragment that forwards lifecycle calls to registered callbacks. Each ChannelHandler is built
 * from a number or object plus a target, and each case checks what one call does to that target.
 * seen collects what servers and callbacks observed, in order, for comparison with an expected
 * list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.PowerManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> seen = new ArrayList<>();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** A log server on 127.0.0.1 answering each upload with that status, headers and body. */
    private URL logServer(int status, boolean gzip, String body, String... headers) throws IOException {
        // Port 0 picks a free loopback port; the returned URL uses the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestHeaders().getFirst("X-Goog-Api-Key"));
            // The request body is gunzipped before recording, so uploads must arrive
            // gzip-compressed or the handler fails.
            seen.add(new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), StandardCharsets.UTF_8));
            // Extra headers come as name/value pairs, so headers must have an even length.
            for (int i = 0; i < headers.length; i += 2) exchange.getResponseHeaders().set(headers[i], headers[i + 1]);
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // Closing the stream finishes the gzip trailer before reply.size() is read.
            try (java.io.OutputStream out = gzip ? new GZIPOutputStream(reply) : reply) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (gzip) exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            // A length of -1 tells HttpServer there is no body, which the empty-body redirect case
            // needs.
            exchange.sendResponseHeaders(status, reply.size() == 0 ? -1 : reply.size());
            exchange.getResponseBody().write(reply.toByteArray());
            exchange.close();
        });
        server.start();
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/log");
    }

    /**
     * Encodes a BatchedRequest as an object whose "logRequest" key holds its logRequests, and a
     * File as just its name. It then sends through a ChannelHandler built on a TransportBackend.
     */
    private static HttpResponse send(URL url, String key, Object body) throws IOException {
        JsonEncoderConfig config = new JsonEncoderConfig(
                Map.of(BatchedRequest.class, batch -> MapBuilder.of(new KeyValue("logRequest", ((BatchedRequest) batch).logRequests))),
                Map.of(File.class, file -> ((File) file).getName()), null, true);
        TransportBackend backend = new TransportBackend(10000, new EncoderWrapper(config));
        return new ChannelHandler(0, backend).sendRequest(new RequestScheduler(url, key, body));
    }

    @Test
    public void sendRequestUploadsGzipJsonAndReadsTheNextWait() throws Exception {
        URL url = logServer(200, true, "{\"nextRequestWaitMillis\":1234}");
        BatchedRequest batch = new BatchedRequest(List.of(MapBuilder.of(new KeyValue("source", 7),
                new KeyValue("note", null), new KeyValue("file", new File("/a/b.log")))));
        HttpResponse response = send(url, "k3y", batch);
        // The reply's nextRequestWaitMillis of 1234 comes back as nextRequestMillis.
        assertEquals(List.of(200, 1234L), List.of(response.code, response.nextRequestMillis));
        // The key is sent as X-Goog-Api-Key. In the body, the File becomes "b.log" and the
        // null-valued "note" entry is left out.
        assertEquals(List.of("k3y", "{\"logRequest\":[{\"source\":7,\"file\":\"b.log\"}]}"), seen);
    }

    @Test
    public void sendRequestAnswersRedirectsPlainRepliesAndFailures() throws Exception {
        // A 307 exposes its Location header as redirectUrl; with a null key the header is not
        // sent, so seen.get(0) is null.
        HttpResponse redirect = send(logServer(307, false, "", "Location", "http://127.0.0.1:1/next"), null, new BatchedRequest(List.of()));
        assertEquals(List.of(307, "http://127.0.0.1:1/next"), List.of(redirect.code, redirect.redirectUrl.toString()));
        assertNull(seen.get(0));
        server.stop(0);
        // A plain, uncompressed reply is parsed the same way, giving 55.
        assertEquals(55L, send(logServer(200, false, "{\"nextRequestWaitMillis\":55}"), null, new BatchedRequest(List.of())).nextRequestMillis);
        server.stop(0);
        HttpResponse other = send(logServer(404, false, "nope"), null, new BatchedRequest(List.of()));
        // A status other than 200 or a redirect leaves nextRequestMillis at 0.
        assertEquals(List.of(404, 0L), List.of(other.code, other.nextRequestMillis));
        int closed;
        // Binding and then closing a socket gives a port with nothing listening, so the connection
        // fails; that failure is reported as code 500.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        assertEquals(500, send(new URL("http://127.0.0.1:" + closed + "/log"), null, new BatchedRequest(List.of())).code);
        // A batch holding a plain Object, which has no encoder, is reported as code 400.
        assertEquals(400, send(logServer(200, false, "{}"), null, new BatchedRequest(List.of(new Object()))).code);
    }

    @Test
    public void onTaskCompleteResumesAnswersReleasesSetsAndCancels() throws Exception {
        SuspendContinuation continuation = new SuspendContinuation((argument, call) -> seen.add("dispatched " + call.result), null);
        // On success the continuation is dispatched with the task's result, and labelBits turns
        // negative.
        new ChannelHandler(2, continuation).onTaskComplete(new TaskHandle(true, "token", null));
        assertEquals(List.of("dispatched token"), seen);
        assertTrue(continuation.labelBits < 0);
        new ChannelHandler(2, continuation).onTaskComplete(new TaskHandle(false, null, null));
        // A failure without an exception resumes the continuation with a Failure whose message is
        // "Unknown error".
        assertEquals("Unknown error", ((Failure) continuation.result).exception.getMessage());

        Phone.Reply reply = new Phone.Reply();
        new ChannelHandler(new MessagingPlugin(), reply).onTaskComplete(new TaskHandle(true, "id", null));
        assertEquals("success \"id\"", reply.answer);
        new ChannelHandler(new MessagingPlugin(), reply).onTaskComplete(new TaskHandle(false, null, new IOException("offline")));
        // A failure answers the reply with an error whose details hold code "unknown" and the
        // exception's message.
        assertEquals(List.of("error firebase_messaging offline", Map.of("code", "unknown", "message", "offline")),
                List.of(reply.answer, reply.details));
        new ChannelHandler(new MessagingPlugin(), reply).onTaskComplete(new TaskHandle(false, null, null));
        // With no exception the answer ends in null and the details fall back to a generic
        // message.
        assertEquals(List.of("error firebase_messaging null", Map.of("code", "unknown", "message", "An unknown error has occurred.")),
                List.of(reply.answer, reply.details));

        PowerManager.WakeLock lock = context.getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "test");
        lock.acquire();
        WakeLockHolder.activeWakeLocks.put(7, lock);
        // The intent carries wake lock id 7, matching the lock registered above, so completion
        // releases that held lock.
        new ChannelHandler(10, new Intent().putExtra(WakeLockHolder.EXTRA_WAKE_LOCK_ID, 7)).onTaskComplete(null);
        assertFalse(lock.isHeld());
        TimeoutTask timeout = new TimeoutTask();
        new ChannelHandler(11, timeout).onTaskComplete(null);
        assertTrue(timeout.source.isSuccessful());
        // Scheduled an hour ahead so it is still pending when the handler cancels it.
        ScheduledFuture<?> future = Executors.newSingleThreadScheduledExecutor().schedule(() -> { }, 1, TimeUnit.HOURS);
        new ChannelHandler(3, future).onTaskComplete(null);
        assertTrue(future.isCancelled());
    }

    @Test
    public void executeClearsDroppedCountsOrSchedulesEveryContext() {
        // The store's clock always returns 42, so the recorded upload time can be checked exactly.
        EventStore store = new EventStore(context, "events.db", () -> 42L);
        SQLiteDatabase db = store.getDatabase();
        ContentValues dropped = new ContentValues();
        dropped.put("log_source", "keyboard");
        dropped.put("reason", 1);
        dropped.put("events_dropped_count", 3);
        db.insert("log_event_dropped", null, dropped);
        new ChannelHandler(9, new Uploader(store)).execute();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "log_event_dropped"));
        // Clearing the dropped counts also stores the clock's 42 as the last metrics upload time.
        assertEquals(42, DatabaseUtils.longForQuery(db, "SELECT last_metrics_upload_ms FROM global_log_event_state", null));

        for (String backend : new String[] {"cct", "fl"}) {
            ContentValues row = new ContentValues();
            row.put("backend_name", backend);
            // Priority is the name's length: cct gets 3 and fl gets 2.
            row.put("priority", backend.length());
            db.insert("transport_contexts", null, row);
        }
        Listener listener = new Listener(null, null);
        listener.store = store;
        RequestScheduler scheduler = new RequestScheduler(null, null, null);
        listener.worker = scheduler;
        new ChannelHandler(1, listener).execute();
        List<String> scheduled = new ArrayList<>();
        scheduler.scheduled.forEach((delivery, attempt) -> scheduled.add(delivery.backendName + " " + delivery.priority + " " + attempt));
        // Every stored transport context is scheduled once with attempt 1, cct before fl.
        assertEquals(List.of("cct 3 1", "fl 2 1"), scheduled);
    }

    @Test
    public void retryOnFidConflictClearsTheInstallationOnlyForThatFailure() {
        TokenFetcher fetcher = new TokenFetcher(new InstallationsImpl(new File(context.getFilesDir(), "installation.json")));
        Object first = fetcher.fetchToken().getResult();
        TaskHandle other = new TaskHandle(false, null, new IOException("SERVICE_NOT_AVAILABLE"));
        // Any failure other than the conflict is returned as the same task, and the cached token
        // stays unchanged.
        assertSame(other, new ChannelHandler(0, fetcher).retryOnFidConflict(other));
        assertEquals(first, fetcher.fetchToken().getResult());
        TaskHandle conflict = new TaskHandle(false, null, new IOException("FID_ALREADY_USED: taken"));
        // A failure whose message starts with FID_ALREADY_USED clears the installation, so the
        // retried fetch yields a different token.
        assertNotEquals(first, ((TaskHandle) new ChannelHandler(0, fetcher).retryOnFidConflict(conflict)).getResult());
    }

    @Test
    public void onMessageTellsTheKeyWhetherTheUiHandledIt() throws Exception {
        List<Boolean> handled = new ArrayList<>();
        ChannelHandler reply = new ChannelHandler(0, new ChannelHandler(0, (KeyEventHandledCallback) handled::add));
        reply.onMessage(new JSONObject("{\"handled\":true}"));
        reply.onMessage(null);
        reply.onMessage(new JSONObject("{}"));
        // Only an explicit "handled": true counts; a null message and a missing key both report
        // false.
        assertEquals(List.of(true, false, false), handled);
    }

    @Test
    public void lifecycleFragmentForwardsItsLifecycleInOrder() {
        LifecycleFragment fragment = new LifecycleFragment();
        // The expected order below, b before a, shows callbacks are called in the order they were
        // added.
        for (String key : new String[] {"b", "a"}) {
            fragment.registry.map.put(key, new LifecycleCallback() {
                @Override
                public void onCreate(Bundle saved) {
                    seen.add(key + " create " + (saved != null ? saved.getString("x") : null));
                }

                @Override
                public void refresh() {
                    // started is the callback's own field; it is already true at both refresh
                    // calls.
                    seen.add(key + " refresh " + started);
                }

                @Override
                public void onStop() {
                    seen.add(key + " stop");
                }

                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    seen.add(key + " result " + requestCode + " " + resultCode);
                }

                @Override
                public void onSaveInstanceState(Bundle outState) {
                    outState.putString("x", key + " kept");
                }
            });
        }
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).create();
        host.get().getFragmentManager().beginTransaction().add(fragment, "lifecycle").commitNow();
        // start and resume each trigger refresh, pause triggers nothing, and stop triggers onStop,
        // giving two refresh rounds and one stop round.
        host.start().resume().pause().stop();
        fragment.onActivityResult(7, Activity.RESULT_OK, null);
        Bundle saved = new Bundle();
        fragment.onSaveInstanceState(saved);
        // Both callbacks write the key "x", yet each reads back its own value, so each callback
        // gets its own saved bundle.
        fragment.onCreate(saved);
        assertEquals(List.of("b create null", "a create null", "b refresh true", "a refresh true",
                "b refresh true", "a refresh true", "b stop", "a stop", "b result 7 -1", "a result 7 -1",
                "b create b kept", "a create a kept"), seen);
    }

    @Test
    public void mainDelaySettingLoadsWithTheMainDispatcherChosen() throws Exception {
        // The property must be set before Class.forName initializes the class, and it is cleared
        // afterwards so later tests do not see it; the test passes if loading does not throw.
        System.setProperty("kotlinx.coroutines.main.delay", "true");
        Class.forName("unnamed.MainDelaySetting");
        System.clearProperty("kotlinx.coroutines.main.delay");
    }
}
