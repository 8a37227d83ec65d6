/*
 * Answers channel method calls in one of two roles, fixed by the mode passed to the constructor.
 * Mode 0 returns device and package details or opens a URL. Any other mode maps a method name to
 * meeting service control, audio playback, meeting file viewing or sharing, or a transcription
 * retry. Playback state lives in AudioPlayer's static fields, so play, pause, stopPlay and
 * playState act on one shared player whichever router instance receives them. A branch that
 * completes normally answers the result callback once, except retry, which hands the callback to a
 * background TranscriptionTask that answers later.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.quarolio.bd_keyboard_pro.MainActivity;
import com.quarolio.bd_keyboard_pro.MeetingService;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class MethodCallRouter implements MethodCallHandler {

    /**
     * Activities and services are started from this context, which may not be an Activity; that is
     * why every intent started here adds FLAG_ACTIVITY_NEW_TASK, which Android requires in that
     * case.
     */
    public final Context context;
    // 0 serves the device info calls, any other value the meeting and playback calls
    public final int mode;

    public MethodCallRouter(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, ResultCallback result) throws PackageManager.NameNotFoundException {
        switch (this.mode) {
            case 0:
                String method = methodCall.method;
                if (Strings.equal(method, "info")) {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    // getLongVersionCode exists from API 28; older devices fall back to the int
                    // versionCode field.
                    long longVersionCode = Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
                    KeyValue keyValue = new KeyValue("model", Build.MANUFACTURER + " " + Build.MODEL);
                    KeyValue osVersion = new KeyValue("os_version", "Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
                    // The cast keeps only the low 32 bits of the long code, so the caller always
                    // receives an int; for example, a code of 42 is sent as 42.
                    KeyValue versionCode = new KeyValue("version_code", (int) longVersionCode);
                    String versionName = packageInfo.versionName;
                    // A null versionName is sent as an empty string, so all four keys are always
                    // present in the map.
                    result.success(MapBuilder.of(keyValue, osVersion, versionCode, new KeyValue("version_name", versionName != null ? versionName : "")));
                    return;
                }
                if (!Strings.equal(method, "openUrl")) {
                    result.notImplemented();
                    return;
                }
                // The argument is expected to be the bare URL string. A null argument throws at
                // the null check before any activity is started.
                String url = (String) methodCall.arguments;
                Objects.requireNonNull(url);
                // Uri.parse does not validate the text. If no installed app can handle the
                // resulting VIEW intent, startActivity throws ActivityNotFoundException, and
                // success is never sent.
                Uri uri = Uri.parse(url);
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                result.success(null);
                return;
            default:
                // Kept so that stopPlay can reset AudioPlayer.paths to this shared instance.
                EmptyHolder emptyHolder = EmptyHolder.INSTANCE;
                Context ctx = this.context;
                String methodName = methodCall.method;
                // A null method name skips every case and falls through to notImplemented.
                if (methodName != null) {
                    // -1 matches none of the cases below, so an unknown name falls through to
                    // notImplemented.
                    int branch = -1;
                    // Each case matches the string's hashCode and then confirms the name with
                    // equals, because different strings can share a hash. The resulting branch
                    // number selects the action in the second switch.
                    switch (methodName.hashCode()) {
                        case -1888605763:
                            if (methodName.equals("playState")) {
                                branch = 0;
                                break;
                            }
                            break;
                        case -1582038612:
                            if (methodName.equals("shareText")) {
                                branch = 1;
                                break;
                            }
                            break;
                        case -1263222921:
                            if (methodName.equals("openApp")) {
                                branch = 2;
                                break;
                            }
                            break;
                        case -892481550:
                            if (methodName.equals("status")) {
                                branch = 3;
                                break;
                            }
                            break;
                        case 99469:
                            if (methodName.equals("dir")) {
                                branch = 4;
                                break;
                            }
                            break;
                        case 3443508:
                            if (methodName.equals("play")) {
                                branch = 5;
                                break;
                            }
                            break;
                        case 3540994:
                            if (methodName.equals("stop")) {
                                branch = 6;
                                break;
                            }
                            break;
                        case 3619493:
                            if (methodName.equals("view")) {
                                branch = 7;
                                break;
                            }
                            break;
                        case 106440182:
                            if (methodName.equals("pause")) {
                                branch = 8;
                                break;
                            }
                            break;
                        case 108405416:
                            if (methodName.equals("retry")) {
                                branch = 9;
                                break;
                            }
                            break;
                        case 109400031:
                            if (methodName.equals("share")) {
                                branch = 10;
                                break;
                            }
                            break;
                        case 109757538:
                            if (methodName.equals("start")) {
                                branch = 11;
                                break;
                            }
                            break;
                        case 1714697814:
                            if (methodName.equals("stopPlay")) {
                                branch = 12;
                                break;
                            }
                            break;
                    }
                    // The expected shape of the arguments depends on the branch: a String for
                    // shareText and openApp, a Map for play, view, share, retry and start, and
                    // nothing for the rest.
                    Object args = methodCall.arguments;
                    switch (branch) {
                        case 0:
                            // Reports a snapshot of the shared player. With no player, playing and
                            // active are false and pos and dur are 0. index still reports the last
                            // AudioPlayer.index, because stopPlay does not reset it.
                            MediaPlayer mediaPlayer = AudioPlayer.player;
                            boolean playing = (mediaPlayer != null) && mediaPlayer.isPlaying();
                            boolean inactive = mediaPlayer == null;
                            KeyValue entry1 = new KeyValue("playing", playing);
                            KeyValue entry2 = new KeyValue("active", !inactive);
                            Integer currentIndex = AudioPlayer.index;
                            KeyValue entry3 = new KeyValue("index", currentIndex);
                            int currentPosition = mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
                            KeyValue entry = new KeyValue("pos", currentPosition);
                            int duration = mediaPlayer != null ? mediaPlayer.getDuration() : 0;
                            result.success(MapBuilder.of(entry1, entry2, entry3, entry, new KeyValue("dur", duration)));
                            return;
                        case 1:
                            // The argument becomes EXTRA_TEXT of a plain-text SEND intent. The
                            // chooser has no title, and success is sent once the chooser is
                            // launched, whatever the user picks.
                            ctx.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, (String) args), null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            result.success(null);
                            return;
                        case 2:
                            // CLEAR_TOP brings an existing MainActivity in the task forward,
                            // clearing activities above it, instead of stacking a new copy. The
                            // argument travels in the bdkeyboard.action extra.
                            ctx.startActivity(new Intent(ctx, MainActivity.class).putExtra("bdkeyboard.action", (String) args).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            result.success(null);
                            return;
                        case 3:
                            // Returns whatever MeetingService's static meetingId and startedAt
                            // hold at the moment of the call.
                            result.success(MapBuilder.of(new KeyValue("id", MeetingService.meetingId),
                                    new KeyValue("startedAt", MeetingService.startedAt)));
                            return;
                        case 4:
                            File meetingsDir = new File(ctx.getFilesDir(), "meetings");
                            // mkdirs returns false when the directory already exists, and its
                            // result is not checked, so the absolute path is returned in every
                            // case.
                            meetingsDir.mkdirs();
                            result.success(meetingsDir.getAbsolutePath());
                            return;
                        case 5:
                            // The current player is only resumed when the same path list and index
                            // are requested and a player exists. For example, play with paths [a,
                            // b] and index 1, then pause, then the same play again, resumes at the
                            // paused spot. Any difference in list or index rebuilds the player.
                            Map playArgs = (Map) args;
                            MediaPlayer currentPlayer = AudioPlayer.player;
                            Object pathsValue = playArgs.get("paths");
                            Objects.requireNonNull(pathsValue);
                            List<String> paths = (List) pathsValue;
                            Object indexValue = playArgs.get("index");
                            Objects.requireNonNull(indexValue);
                            // The index may arrive as any Number subtype, so intValue normalizes
                            // it before the comparison.
                            int index = ((Number) indexValue).intValue();
                            if (paths.equals(AudioPlayer.paths) && index == AudioPlayer.index && AudioPlayer.player != null) {
                                AudioPlayer.player.start();
                            } else {
                                // The old player is released before its reference is dropped so
                                // its native resources are freed. Paths and index are stored
                                // before load runs, so load reads the new selection.
                                MediaPlayer previousPlayer = AudioPlayer.player;
                                if (previousPlayer != null) {
                                    previousPlayer.release();
                                }
                                AudioPlayer.player = null;
                                AudioPlayer.paths = paths;
                                AudioPlayer.index = index;
                                AudioPlayer.load();
                            }
                            result.success(null);
                            return;
                        case 6:
                            // Stopping is requested by delivering a meeting.stop action through
                            // startService, rather than by calling stopService.
                            ctx.startService(new Intent(ctx, MeetingService.class).setAction("meeting.stop"));
                            result.success(null);
                            return;
                        case 7:
                        // view and share share the URI and mime setup and differ only in the
                        // intent built below.
                        case 10:
                            Map fileArgs = (Map) args;
                            // FileProvider.getUriForFile needs a provider declared under this
                            // exact authority, and it throws IllegalArgumentException for a file
                            // outside that provider's configured paths. That throw happens before
                            // the try, so it is not turned into a false result.
                            String authority = ctx.getPackageName() + ".meetings";
                            Object path = fileArgs.get("path");
                            Objects.requireNonNull(path);
                            Uri fileUri = FileProvider.getUriForFile(ctx, authority, new File((String) path));
                            Object mime = fileArgs.get("mime");
                            Objects.requireNonNull(mime);
                            String mimeType = (String) mime;
                            // share wraps a SEND intent carrying the URI as EXTRA_STREAM in a
                            // chooser, while view opens the URI directly with ACTION_VIEW. Both
                            // intents grant the receiving app read access to the content URI.
                            Intent intent = Strings.equal(methodName, "share") ? Intent.createChooser(new Intent(Intent.ACTION_SEND).setType(mimeType).putExtra(Intent.EXTRA_STREAM, fileUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null) : new Intent(Intent.ACTION_VIEW).setDataAndType(fileUri, mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try {
                                // A failed launch, such as no app handling the mime type, is
                                // answered with false rather than an error.
                                ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                result.success(Boolean.TRUE);
                                return;
                            } catch (Exception e) {
                                result.success(Boolean.FALSE);
                                return;
                            }
                        case 8:
                            MediaPlayer activePlayer = AudioPlayer.player;
                            if (activePlayer != null) {
                                activePlayer.pause();
                            }
                            result.success(null);
                            return;
                        case 9:
                            Map retryArgs = (Map) args;
                            File audioFile = new File((String) retryArgs.get("path"));
                            // Missing keys become null strings in the request. The result callback
                            // goes to the task, which answers later from its own thread, so this
                            // branch returns without answering.
                            new Thread(new TranscriptionTask(audioFile, new TranscriptionRequest((String) retryArgs.get("url"), (String) retryArgs.get("token"), (String) retryArgs.get("model"), (String) retryArgs.get("language"), (String) retryArgs.get("prompt")), result, 3)).start();
                            return;
                        case 11:
                            Map startArgs = (Map) args;
                            Intent startIntent = new Intent(ctx, MeetingService.class).setAction("meeting.start");
                            // Every map entry becomes a String extra on the meeting.start intent;
                            // for example, {k: v} adds extra k with value v. A null key or value
                            // throws NullPointerException, and a non-String key or value throws
                            // ClassCastException.
                            Set<Map.Entry> entrySet = startArgs.entrySet();
                            for (Map.Entry extra : entrySet) {
                                Object key = extra.getKey();
                                Object value = extra.getValue();
                                Objects.requireNonNull(key);
                                String extraName = (String) key;
                                Objects.requireNonNull(value);
                                startIntent.putExtra(extraName, (String) value);
                            }
                            try {
                                // startForegroundService exists from API 26. If the start is
                                // refused, the failure is reported as error code start with the
                                // exception's message instead of true.
                                ctx.startForegroundService(startIntent);
                                result.success(Boolean.TRUE);
                                return;
                            } catch (Exception e) {
                                result.error("start", e.getMessage(), null);
                                return;
                            }
                        case 12:
                            // Releasing the player and setting it to null makes the next play
                            // always load a new player, because play only resumes when a player
                            // exists. The index is left unchanged.
                            MediaPlayer stoppedPlayer = AudioPlayer.player;
                            if (stoppedPlayer != null) {
                                stoppedPlayer.release();
                            }
                            AudioPlayer.player = null;
                            AudioPlayer.paths = emptyHolder;
                            result.success(null);
                            return;
                    }
                }
                // Reached for a null method name and for any name that matched none of the cases.
                result.notImplemented();
                return;
        }
    }
}
