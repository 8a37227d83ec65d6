package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the transcription server (an outside server), on a free loopback port. It reads the
 * multipart upload that TranscriptionTask sends; it cannot really transcribe, so its JSON "text"
 * describes the upload it received: the file's name and size, the model, language and prompt.
 */
public final class TranscriptionServer {
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");
    public final HttpServer server;

    public TranscriptionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/audio/transcriptions";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        // ISO-8859-1 keeps one char per byte, so the file's size is the length of its part.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        String file = null;
        for (String part : at < 0 ? new String[0] : body.split("--" + Pattern.quote(type.substring(at + 9)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(split < 0 ? "" : part.substring(0, split));
            if (!name.find()) continue;
            String content = part.substring(split + 4, part.length() - 2);
            if (name.group(3) != null) file = name.group(3) + " (" + content.length() + " bytes)";
            else fields.put(name.group(1), content);
        }
        JSONObject reply = new JSONObject();
        int status = 200;
        try {
            if (file == null) {
                status = 400;
                reply.put("error", "no file in the upload");
            } else {
                reply.put("text", "Heard " + file + " with model " + fields.get("model") + ", language "
                        + fields.get("language") + ", prompt " + fields.get("prompt"));
            }
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
