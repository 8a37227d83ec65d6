package unnamed;

import android.media.MediaRecorder;

import com.quarolio.bd_keyboard_pro.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Stand-in for the phone's microphone (a device): a recorder that starts writes what it "hears", a
 * short tone, into its output file, so that recordings exist for playback and upload; its maximum
 * amplitude is the peak of those 16-bit samples since the previous call.
 */
@Implements(MediaRecorder.class)
public class MicrophoneShadow extends ShadowMediaRecorder {
    private int peak;

    @Implementation
    @Override
    protected void start() {
        super.start();
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.voice_start);
             OutputStream out = new FileOutputStream(getOutputPath())) {
            byte[] sound = in.readAllBytes();
            out.write(sound);
            AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(sound));
            ShortBuffer samples = ByteBuffer.wrap(audio.readAllBytes())
                    .order(audio.getFormat().isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN)
                    .asShortBuffer();
            while (samples.hasRemaining()) {
                peak = Math.max(peak, Math.abs(samples.get()));
            }
        } catch (IOException | UnsupportedAudioFileException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected int getMaxAmplitude() {
        int heard = peak;
        peak = 0;
        return heard;
    }
}
