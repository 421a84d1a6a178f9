/*
 * Checks that the IVF recording provider refuses a codec that has not been initialized. It then
 * records two rendered frames and reads the file back with a little-endian ByteBuffer, checking
 * the header fields and then each frame record's size, timestamp and decoded pixels. The calls
 * must run in order: codec initialize before the provider is built, provider initialize before
 * render, and destroy before the file is read.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IvfVideoRecordingTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordsRenderedFramesToAnIvfFile() throws Exception
    {
        String fileName = new File(folder.getRoot(), "out.ivf").getPath();
        try
        {
            new IvfVideoRecordingProvider(fileName, new JpegCodec());
            fail();
        }
        catch (Exception ex)
        {
            // The message is compared exactly, so any change to the provider's wording fails this
            // check.
            assertEquals("Codec must be initialized first (VideoCodec.Initialize).", ex.getMessage());
        }

        JpegCodec codec = new JpegCodec();
        // The encoding name "JPEG" and the clock rate 90000 set here are what the header's fourcc
        // and rate fields are compared with below.
        codec.initialize(CodecUsage.Encoder, null, null, null, null, "JPEG", 90000);
        IvfVideoRecordingProvider provider = new IvfVideoRecordingProvider(fileName, codec);
        VideoBuffer[] frames = { VideoBuffer.createCustom(32, 16, 200, 40, 40), VideoBuffer.createCustom(32, 16, 30, 60, 220) };
        provider.initialize(null);
        for (int i = 0; i < frames.length; i++)
        {
            // Frame 0 gets timestamp 7 and frame 1 gets 3007; both values are read back from the
            // frame records.
            frames[i].setPresentationTimestamp(3000 * i + 7);
            provider.render(frames[i]);
        }
        provider.destroy();

        // IVF stores its fields little-endian, so the buffer order must be set before any getShort
        // or getInt.
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(new File(fileName).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        byte[] text = new byte[4];
        file.get(text);
        assertEquals("DKIF", new String(text, "US-ASCII"));
        // The IVF header fields in order: version 0, header length 32, fourcc, width, height, rate
        // 90000, scale 1, then the frame count 2.
        assertEquals(0, file.getShort());
        assertEquals(32, file.getShort());
        file.get(text);
        assertEquals("JPEG", new String(text, "US-ASCII"));
        assertEquals(32, file.getShort());
        assertEquals(16, file.getShort());
        assertEquals(90000, file.getInt());
        assertEquals(1, file.getInt());
        assertEquals(2, file.getInt());
        // Skips the four bytes after the frame count, which end the 32-byte header.
        file.position(32);
        for (int i = 0; i < frames.length; i++)
        {
            // Each frame record is a 4-byte payload size, an 8-byte timestamp, then the payload.
            byte[] encoded = new byte[file.getInt()];
            assertEquals(3000 * i + 7, file.getLong());
            file.get(encoded);
            VideoBuffer decoded = codec.decode(encoded);
            assertEquals(32, decoded.getWidth());
            assertEquals(16, decoded.getHeight());
            byte[] expected = frames[i].getPlane().getData();
            byte[] actual = decoded.getPlane().getData();
            for (int j = 0; j < expected.length; j++)
            {
                // JPEG is lossy, so each byte may differ from the source by up to 12.
                assertEquals((expected[j] & 0xFF), (actual[j] & 0xFF), 12);
            }
        }
        // No bytes may follow the two frame records.
        assertEquals(file.limit(), file.position());
    }
}
