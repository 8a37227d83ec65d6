/*
 * Uploads a recording, on whatever thread runs it, as multipart/form-data to the request url for
 * up to tries attempts. Each attempt parses the JSON reply's text field and writes it as UTF-8 to
 * a .txt file beside the audio. The first success ends the loop and, if a callback was given,
 * passes the text to it on the main thread. When every attempt fails, the callback's error gets
 * the code "transcription" and the last exception's message.
 */
package unnamed;

import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * Uploads a recording to the transcription server as a multipart form, keeps the text beside the
 * recording as a .txt file of the same name, and answers the text (or, after the last of its tries,
 * an error) on the main thread.
 */
public final class TranscriptionTask implements Runnable {
    public final File file;
    public final TranscriptionRequest request;
    public final ResultCallback result;
    public final int tries;

    public TranscriptionTask(File file, TranscriptionRequest request, ResultCallback result, int tries) {
        this.file = file;
        this.request = request;
        this.result = result;
        this.tries = tries;
    }

    @Override
    public void run() {
        Exception failure = null;
        // Attempts follow each other with no delay; with tries = 0 nothing is uploaded and the
        // error message is null.
        for (int attempt = 1; attempt <= tries; attempt++) {
            try {
                String text = upload();
                // Only the last extension is replaced: meeting_1234.m4a becomes meeting_1234.txt,
                // a.b.m4a becomes a.b.txt, and a name with no dot just gets .txt appended.
                File transcript = new File(file.getParentFile(), file.getName().replaceFirst("\\.[^.]*$", "") + ".txt");
                // A failed write counts as a failed attempt, so the next attempt uploads the whole
                // file again.
                Files.write(transcript.toPath(), text.getBytes(TextCharsets.DEFAULT));
                if (result != null) MainThread.handler.post(() -> result.success(text));
                return;
            } catch (Exception e) {
                Log.w("TranscriptionTask", "attempt " + attempt + " failed", e);
                failure = e;
            }
        }
        String message = failure != null ? failure.getMessage() : null;
        if (result != null) MainThread.handler.post(() -> result.error("transcription", message, null));
    }

    private String upload() throws Exception {
        // The boundary comes from nanoTime, so each attempt gets its own.
        String boundary = "bdkeyboard" + System.nanoTime();
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        // The connect timeout is 30 s and the read timeout 5 minutes, since the server replies
        // only after it has transcribed the audio.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(300000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        if (request.token != null) connection.setRequestProperty("Authorization", "Bearer " + request.token);
        try (OutputStream out = connection.getOutputStream()) {
            String[][] fields = {{"model", request.model}, {"language", request.language}, {"prompt", request.prompt}};
            StringBuilder head = new StringBuilder();
            for (String[] field : fields) {
                // Null fields are left out; for example, with only model set, the body has one
                // text part and then the file part.
                if (field[1] == null) continue;
                head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                        .append(field[0]).append("\"\r\n\r\n").append(field[1]).append("\r\n");
            }
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                    .append(file.getName()).append("\"\r\nContent-Type: audio/mp4\r\n\r\n");
            out.write(head.toString().getBytes(TextCharsets.DEFAULT));
            // The audio bytes are streamed straight after the file part's header, followed by the
            // closing boundary.
            Files.copy(file.toPath(), out);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(TextCharsets.DEFAULT));
        }
        int code = connection.getResponseCode();
        // From status 400 on, the body comes from the error stream, which can be null; then body
        // is "".
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = in == null ? "" : TextIo.readText(new InputStreamReader(in, TextCharsets.DEFAULT));
        // Any status outside 200–299 throws, with the code and body in the message, and so starts
        // the next attempt.
        if (code / 100 != 2) throw new IOException("HTTP " + code + ": " + body);
        // A reply without a "text" key throws JSONException, which also counts as a failed
        // attempt.
        return new JSONObject(body).getString("text");
    }
}
