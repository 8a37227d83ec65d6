/*
 * Hosts the app UI engine and exposes a "bdkeyboard/app" channel to it. The launch intent's action
 * is stored in pendingAction, and actions from later intents are pushed over the channel as
 * onLaunchAction. File-picker results and permission result 42 each complete a single stored
 * ResultCallback, which is cleared on use so each request is answered at most once. The picker
 * codes select copying an image into app files, writing pendingText out, or reading a text file
 * back.
 */
package com.quarolio.bd_keyboard_pro;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Objects;

import unnamed.BaseActivity;
import unnamed.Channel;
import unnamed.ChannelHandler;
import unnamed.Engine;
import unnamed.IoUtils;
import unnamed.ResultCallback;
import unnamed.StaleFileFilter;
import unnamed.TextCharsets;
import unnamed.TextIo;

public final class MainActivity extends BaseActivity {
    public Channel methodChannel;
    public ResultCallback permissionCallback;
    public ResultCallback pickerCallback;

    // ---------------------------------------------------------------- intent handling

    @Override
    public void configureEngine(Engine engine) {
        // The launch intent's action waits here until the UI takes it with takeLaunchAction.
        pendingAction = getIntent().getStringExtra("bdkeyboard.action");
        // The channel exists only once configureEngine has run, which is why onNewIntent
        // null-checks it.
        methodChannel = new Channel(engine.executor.messenger, "bdkeyboard/app");
        methodChannel.setHandler(new ChannelHandler(1, this));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getStringExtra("bdkeyboard.action");
        // Intents without the action extra are ignored.
        if (action != null && methodChannel != null) {
            methodChannel.invoke("onLaunchAction", action, null);
        }
    }

    // ---------------------------------------------------------------- file pickers

    public String pendingAction;
    /**
     * Text written out by request 45; null writes an empty file, and the field is cleared after a
     * successful write.
     */
    public String pendingText;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ResultCallback cb = pickerCallback;
        // Results arriving when no picker callback is stored are ignored.
        if (cb == null) return;
        // Cleared before handling so a later result cannot complete the same callback twice.
        pickerCallback = null;
        // A cancelled picker or missing data URI is answered with success(null).
        Uri uri = data != null ? data.getData() : null;
        if (resultCode == RESULT_OK && uri != null) {
            try {
                switch (requestCode) {
                    case 43: { // pick background image
                        // The timestamp gives the new file a different name from earlier copies.
                        File dest = new File(getFilesDir(), "keyboard_bg_" + System.currentTimeMillis() + ".img");
                        try (InputStream in = Objects.requireNonNull(getContentResolver().openInputStream(uri)); FileOutputStream out = new FileOutputStream(dest)) {
                            IoUtils.copy(in, out);
                        }
                        // Older files are deleted only after the copy succeeds, so a failed copy
                        // leaves the previous ones in place.
                        File[] old = getFilesDir().listFiles(new StaleFileFilter(dest, 0));
                        if (old != null) for (File f : old) f.delete();
                        cb.success(dest.getAbsolutePath());
                        break;
                    }
                    case 45: { // save pending text
                        // Mode "wt" truncates the target, so shorter text leaves none of the old
                        // content behind.
                        try (OutputStream out = Objects.requireNonNull(getContentResolver().openOutputStream(uri, "wt"))) {
                            out.write((pendingText != null ? pendingText : "").getBytes(TextCharsets.DEFAULT));
                        }
                        pendingText = null;
                        cb.success(true);
                        break;
                    }
                    case 44: { // read text file
                        String content;
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(getContentResolver().openInputStream(uri)), TextCharsets.DEFAULT), 8192)) {
                            content = TextIo.readText(reader);
                        }
                        cb.success(content);
                        break;
                    }
                    case 47: { // pick profile image
                        File dest = new File(getFilesDir(), "profile_" + System.currentTimeMillis() + ".img");
                        try (InputStream in = Objects.requireNonNull(getContentResolver().openInputStream(uri)); FileOutputStream out = new FileOutputStream(dest)) {
                            IoUtils.copy(in, out);
                        }
                        // Delete the files selected by the filter
                        File[] old = getFilesDir().listFiles(new StaleFileFilter(dest, 1));
                        if (old != null) for (File f : old) f.delete();
                        cb.success(dest.getAbsolutePath());
                        break;
                    }
                    // Unknown request codes are still answered, with null.
                    default: cb.success(null); break;
                }
            } catch (Exception e) {
                // Any failure is reported with error code "file" and the exception's message.
                cb.error("file", e.getMessage(), null);
            }
        } else {
            cb.success(null);
        }
    }

    // ---------------------------------------------------------------- permission callback

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 42) {
            ResultCallback cb = permissionCallback;
            if (cb != null) {
                // Only the first result counts; an empty array, as after a cancelled request,
                // answers false.
                cb.success(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            }
            // Cleared whether or not a callback was stored.
            permissionCallback = null;
        }
    }
}
