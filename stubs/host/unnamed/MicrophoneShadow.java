package unnamed;

import android.media.MediaRecorder;

import com.quarolio.bd_keyboard_pro.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the phone's microphone (a device): a recorder that starts writes what it "hears", a
 * short tone, into its output file, so that recordings exist for playback and upload.
 */
@Implements(MediaRecorder.class)
public class MicrophoneShadow extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void start() {
        super.start();
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.voice_start);
             OutputStream out = new FileOutputStream(getOutputPath())) {
            in.transferTo(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
