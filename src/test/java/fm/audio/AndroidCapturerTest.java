/*
 * Checks, under Robolectric, that the audio AndroidCapturer cannot be built without the microphone
 * permission and then captures from a shadowed AudioRecord that feeds a known sample ramp. The
 * test starts the capturer at 48000 Hz stereo and compares the first buffer with the ramp. It then
 * checks that a headset-plug broadcast sets the reset-timestamp flag on exactly one later buffer,
 * that stop ends delivery, and that asking for zero channels still gives two. The samples helper
 * builds the expected bytes for any read size.
 */
package fm.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AndroidCapturerTest {

    @Test
    public void capturesMicrophoneSamples() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // Building without RECORD_AUDIO must throw; any exception type passes.
            new AndroidCapturer(app);
            fail("RECORD_AUDIO is not granted");
        } catch (Exception expected) {
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // Every read gives 16-bit little-endian samples 0, 100, 200, ... after 5 ms.
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            // A fresh source is handed to each AudioRecord, so the restart at the end reads the
            // same ramp.
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                return new ShadowAudioRecord.AudioRecordSource() {
                    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                        // The sleep keeps reads from returning back to back.
                        try { Thread.sleep(5); } catch (InterruptedException e) { }
                        // Every read starts the ramp again at sample 0, so a buffer's bytes depend
                        // only on its length.
                        System.arraycopy(samples(size), 0, data, offset, size);
                        return size;
                    }
                };
            }
        });

        final List<String> infos = new ArrayList<String>();
        final LinkedBlockingQueue<Buffer> buffers = new LinkedBlockingQueue<Buffer>();
        AndroidCapturer capturer = new AndroidCapturer(app);
        capturer.setDesiredClockRate(48000);
        capturer.setDesiredChannels(2);
        capturer.initialize(new CaptureEvent() {
            public void onBufferCaptured(Buffer buffer) {
                Buffer copy = new Buffer();
                // Copies the valid window, index to index plus length, so the queued buffer keeps
                // only the captured bytes whatever happens to the passed array later.
                copy.setData(Arrays.copyOfRange(buffer.getData(), buffer.getIndex(), buffer.getIndex() + buffer.getLength()));
                copy.setResetTimestamp(buffer.getResetTimestamp());
                buffers.add(copy);
            }
            public void onDebugMessageLogged(String message) { }
            public void onInfoMessageLogged(String message) { infos.add(message); }
            public void onWarnMessageLogged(String message) { }
            public void onErrorMessageLogged(String message) { }
            public void onFatalMessageLogged(String message) { }
        });
        assertTrue(capturer.start());
        assertTrue(infos.contains("Audio capture: 48000Hz, 2 channels"));
        assertEquals(48000, capturer.getClockRate());
        assertEquals(2, capturer.getChannels());

        Buffer first = buffers.poll(5, TimeUnit.SECONDS);
        assertTrue(first.getData().length > 0);
        // Holds only if a captured buffer is exactly one read, since each read restarts the ramp.
        assertArrayEquals(samples(first.getData().length), first.getData());
        assertFalse(first.getResetTimestamp());

        // A headset plug marks the next buffer only.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG));
        // The broadcast receiver runs on the main looper, which Robolectric runs only when idled.
        shadowOf(Looper.getMainLooper()).idle();
        Buffer next;
        // Skips buffers captured before the plug was seen until the flagged one arrives, or gives
        // null after 5 s.
        do {
            next = buffers.poll(5, TimeUnit.SECONDS);
        } while (next != null && !next.getResetTimestamp());
        assertNotNull(next);
        // The buffer after the flagged one is unflagged, so the flag is cleared once it has been
        // reported.
        assertFalse(buffers.poll(5, TimeUnit.SECONDS).getResetTimestamp());

        capturer.stop();
        // The wait lets a read already in progress deliver before the queue is cleared; the second
        // wait then shows that nothing more arrives.
        Thread.sleep(100);
        buffers.clear();
        Thread.sleep(100);
        assertTrue(buffers.isEmpty());

        // No channel count asked for: stereo is captured, and said so.
        capturer.setDesiredChannels(0);
        // Restarts the same instance, reusing the clock rate set earlier.
        assertTrue(capturer.start());
        assertEquals(2, capturer.getChannels());
        capturer.stop();
    }

    /**
     * Writes length bytes of 16-bit little-endian samples, sample n being n times 100; for i = 4
     * the sample is 200, giving bytes (byte)200 = -56 and 0. An odd length leaves the last byte
     * zero.
     */
    private static byte[] samples(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i + 1 < length; i += 2) {
            short sample = (short)(i / 2 * 100);
            data[i] = (byte)sample;
            data[i + 1] = (byte)(sample >> 8);
        }
        return data;
    }
}
