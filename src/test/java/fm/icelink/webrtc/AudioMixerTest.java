/*
 * Drives AudioMixer with hand-built 16-bit PCM frames. The first test mixes an 8000 Hz mono source
 * and a 48000 Hz stereo source into 48000 Hz stereo 20 ms frames, then checks the clamped sum per
 * channel, adding and removing sources, and that stop ends delivery. The second checks that an
 * exception in a frame handler ends a run so start succeeds again, and that a quick stop and start
 * leaves a single loop.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class AudioMixerTest
{
    /** A 16-bit PCM frame holding the given samples over and over. */
    private static AudioBuffer frame(int sampleCount, short... samples)
    {
        // Two bytes per sample, and the given samples repeat in turn, so frame(1920, 32767, 1)
        // alternates left and right values for stereo.
        byte[] data = new byte[sampleCount * 2];
        for (int i = 0; i < sampleCount; i++)
        {
            SoundUtility.writePcmShort(samples[i % samples.length], data, i * 2);
        }
        return new AudioBuffer(data);
    }

    @Test
    public void mixesSourcesSampleBySampleClamped() throws Exception
    {
        // 48000 Hz, 2 channels, 20 ms: 960 sample frames, that is 1920 samples or 3840 bytes.
        AudioMixer mixer = new AudioMixer(48000, 2, 20);
        final ArrayList<byte[]> frames = new ArrayList<byte[]>();
        final CountDownLatch first = new CountDownLatch(1);
        mixer.addOnFrame(new fm.SingleAction<AudioBuffer>()
        {
            public void invoke(AudioBuffer buffer)
            {
                byte[] bytes = new byte[buffer.getLength()];
                System.arraycopy(buffer.getData(), buffer.getIndex(), bytes, 0, bytes.length);
                // The handler runs on the mixer's thread, so the list is only touched while
                // synchronized.
                synchronized (frames)
                {
                    frames.add(bytes);
                }
                first.countDown();
            }
        });
        assertTrue(mixer.addSource("mono", 8000, 1));
        assertTrue(mixer.addSource("stereo", 48000, 2));
        // A frame for a name that was never added is refused.
        assertFalse(mixer.addSourceFrame("unknown", frame(160, (short)1)));
        // 20 ms each: 255 in mono; left 32767 (clamped in the sum), right 1 (255 + 1 carries).
        assertTrue(mixer.addSourceFrame("mono", frame(160, (short)255)));
        // 1920 samples are 960 stereo pairs, 20 ms at 48000 Hz, matching the 160 mono samples at
        // 8000 Hz.
        assertTrue(mixer.addSourceFrame("stereo", frame(1920, (short)32767, (short)1)));

        assertTrue(mixer.start());
        assertTrue(first.await(5, TimeUnit.SECONDS));
        byte[] mixed;
        synchronized (frames)
        {
            mixed = frames.get(0);
        }
        // 960 frames times 2 channels times 2 bytes.
        assertEquals(3840, mixed.length);
        for (int i = 0; i < mixed.length; i += 4)
        {
            // 255 plus 32767 is over the 16-bit limit, so the left sum stays at 32767.
            assertEquals(32767, SoundUtility.readPcmShort(mixed, i));
            // 0x00FF plus 0x0001 is 0x0100, showing the mono sample reaching the right channel as
            // well.
            assertEquals(256, SoundUtility.readPcmShort(mixed, i + 2));
        }

        assertTrue(mixer.removeSource("mono"));
        // A second removal of the same name returns false.
        assertFalse(mixer.removeSource("mono"));
        assertEquals(1, mixer.getSourcesCount());
        assertFalse(mixer.addSourceFrame("mono", frame(160, (short)255)));

        assertTrue(mixer.stop());
        // Stopping an already stopped mixer returns false.
        assertFalse(mixer.stop());
        // The thread ends within one packet time after its sleep.
        Thread.sleep(100);
        int count;
        synchronized (frames)
        {
            count = frames.size();
        }
        Thread.sleep(100);
        synchronized (frames)
        {
            // No frame is delivered once the thread has ended.
            assertEquals(count, frames.size());
        }
    }

    @Test
    public void aFailedMixEndsItsRunAndARestartLeavesOneLoop() throws Exception
    {
        // 8000 Hz mono with 20 ms packets gives 50 frames a second.
        AudioMixer mixer = new AudioMixer(8000, 1, 20);
        final AtomicInteger frames = new AtomicInteger();
        final AtomicBoolean fail = new AtomicBoolean(true);
        mixer.addOnFrame(new fm.SingleAction<AudioBuffer>()
        {
            public void invoke(AudioBuffer buffer)
            {
                frames.incrementAndGet();
                // getAndSet makes only the first invocation throw.
                if (fail.getAndSet(false))
                {
                    throw new RuntimeException("The first frame's handler fails.");
                }
            }
        });
        // The failure ends the run, so the mixer starts again.
        assertTrue(mixer.start());
        // The pause gives the first frame, and its exception, time to happen.
        Thread.sleep(200);
        assertTrue(mixer.start());

        // Stopped and started within one packet time: one loop, 50 frames a second.
        assertTrue(mixer.stop());
        assertTrue(mixer.start());
        frames.set(0);
        Thread.sleep(1000);
        // Two loops would give about 100 frames a second; 75 sits between one loop and two, with
        // slack for timing.
        assertTrue(frames.get() + " frames", frames.get() < 75);
        assertTrue(mixer.stop());
    }
}
