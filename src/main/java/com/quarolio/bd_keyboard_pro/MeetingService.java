/*
 * Runs a foreground microphone recording driven by intent actions: "meeting.start" records mono
 * AAC audio in an MPEG-4 file under the app's files/meetings folder, and "meeting.stop" ends it.
 * When the start intent carried a url extra, stop hands the file to a TranscriptionTask on a new
 * thread. At most one recording runs at a time, because a second start only refreshes the
 * notification. The static meetingId and startedAt are set only once recording has begun and are
 * cleared on stop.
 */
package com.quarolio.bd_keyboard_pro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

import unnamed.Api31Impl;
import unnamed.TranscriptionRequest;
import unnamed.TranscriptionTask;

/**
 * Foreground service that records a meeting from the microphone into the files/meetings folder.
 * After meeting.stop, a recording whose start gave a server url is transcribed beside it.
 */
public final class MeetingService extends Service {
    /**
     * Static, so the whole process shares it: "meeting_" plus the start time in milliseconds while
     * recording, null otherwise.
     */
    public static String meetingId;
    public static Long startedAt;
    /**
     * Non-null exactly while recording; start reads it to refuse a second recording.
     */
    private MediaRecorder recorder;
    private File file;
    /**
     * Kept so that stop can read the url, token, model, language and prompt extras of the intent
     * that began the recording.
     */
    private Intent startIntent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or an unknown action does nothing here.
        String action = intent != null ? intent.getAction() : null;
        if ("meeting.start".equals(action)) {
            start(intent);
        } else if ("meeting.stop".equals(action)) {
            stop();
        }
        // If the process is killed, the system does not recreate the service, so a lost recording
        // is not resumed.
        return START_NOT_STICKY;
    }

    private void start(Intent intent) {
        // Every startForegroundService call must be answered with startForeground, even while a
        // meeting is already recording.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("meeting", "Meeting recording", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "meeting")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Recording meeting")
                .setOngoing(true)
                .build();
        // The microphone type must be declared for foreground services from API 29 on; older
        // versions only have the untyped overload.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(1, notification);
        }
        // A start during a recording stops here, so the running file and its first intent's extras
        // are kept and this intent's extras are ignored.
        if (recorder != null) return;
        long now = System.currentTimeMillis();
        File dir = new File(getFilesDir(), "meetings");
        dir.mkdirs();
        // For example, now = 1234 gives the id meeting_1234 and the file meeting_1234.m4a.
        String id = "meeting_" + now;
        File out = new File(dir, id + ".m4a");
        // From API 31 the recorder is built with this context through Api31Impl; older versions
        // use the no-argument constructor.
        MediaRecorder started = Build.VERSION.SDK_INT >= 31 ? Api31Impl.createMediaRecorder(this) : new MediaRecorder();
        try {
            // MediaRecorder needs the source, then the format, then the encoder settings, all
            // before prepare and start; the settings give 16 kHz mono at 48 kbit/s.
            started.setAudioSource(MediaRecorder.AudioSource.MIC);
            started.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            started.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            started.setAudioChannels(1);
            started.setAudioSamplingRate(16000);
            started.setAudioEncodingBitRate(48000);
            started.setOutputFile(out.getAbsolutePath());
            started.prepare();
            started.start();
        } catch (Exception e) {
            Log.e("MeetingService", "start failed", e);
            started.release();
            out.delete();
            stopSelf();
            return;
        }
        // State is assigned only after start succeeded, so a failed start leaves the service
        // looking idle.
        recorder = started;
        file = out;
        startIntent = intent;
        meetingId = id;
        startedAt = now;
    }

    private void stop() {
        // Swapping to null first makes a second stop find nothing, and then it only removes the
        // notification.
        MediaRecorder running = recorder;
        recorder = null;
        meetingId = null;
        startedAt = null;
        if (running != null) {
            try {
                // MediaRecorder.stop throws when no valid audio was captured; the exception is
                // logged, and the recorder is still released below.
                running.stop();
            } catch (RuntimeException e) {
                Log.e("MeetingService", "stop failed", e);
            }
            running.release();
            // Only a recording whose start intent had a url is uploaded; the token, model,
            // language and prompt may be null, and upload leaves out the null ones. With a null
            // callback and 3 tries, the .txt file beside the recording is the only result.
            String url = startIntent.getStringExtra("url");
            if (url != null) {
                new Thread(new TranscriptionTask(file, new TranscriptionRequest(url, startIntent.getStringExtra("token"),
                        startIntent.getStringExtra("model"), startIntent.getStringExtra("language"),
                        startIntent.getStringExtra("prompt")), null, 3)).start();
            }
        }
        // Runs even when nothing was recording, so a stray stop still ends the service.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }
}
