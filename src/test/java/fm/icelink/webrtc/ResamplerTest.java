/*
 * Halves the rate of four stereo samples and mixes them to mono in the same buffer, then checks
 * the two mono samples that remain.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import org.junit.Test;

public class ResamplerTest
{
    @Test
    public void resamplesAndConvertsStereoToMono() throws Exception
    {
        // Four stereo samples at 16000 Hz, starting at index 2 of the array.
        byte[] data = new byte[2 + 16];
        for (int i = 0; i < 4; i++)
        {
            SoundUtility.writePcmShort((short)(100 * i), data, 2 + i * 4);
            SoundUtility.writePcmShort((short)-300, data, 2 + i * 4 + 2);
        }
        AudioBuffer buffer = new AudioBuffer(data, 2, 16);
        assertTrue(Resampler.resampleAndConvert(buffer, new Resampler(16000, 8000), 2, 1));

        assertEquals(4, buffer.getLength());
        // Each pair averages to (L − 300) / 2, giving -150, -100, -50 and 0, and halving the rate
        // leaves the first and the third.
        assertEquals(-150, SoundUtility.readPcmShort(buffer.getData(), buffer.getIndex()));
        assertEquals(-50, SoundUtility.readPcmShort(buffer.getData(), buffer.getIndex() + 2));
        assertFalse(Resampler.resampleAndConvert(buffer, null, 1, 6));
    }
}
