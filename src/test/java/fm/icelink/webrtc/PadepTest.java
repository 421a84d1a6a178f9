/*
 * Round-trips frames through the VP8 and H.264 packetizers, and checks the timestamp stepping of
 * AudioPadep. Every packet goes through send, which rebuilds it from its wire bytes, so the
 * receivers see only what the byte form carries. A receiver gives null for each packet until a
 * frame's last packet arrives, then gives the whole frame.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import fm.icelink.RTPPacket;

public class PadepTest
{
    /** Sends a packet over the wire form with the given sequence number. */
    private static RTPPacket send(RTPPacket packet, int sequenceNumber)
    {
        packet.setSequenceNumber(sequenceNumber);
        byte[] bytes = packet.getBytes();
        return RTPPacket.parseBytes(bytes, bytes.length);
    }

    @Test
    public void vp8KeyFrameRoundTripsAndALostPacketHoldsItsFrame()
    {
        byte[] frame = new byte[3000];
        for (int i = 0; i < frame.length; i++)
        {
            frame[i] = (byte)i;
        }
        System.arraycopy(new byte[] { 0x10, 0x02, 0, (byte)0x9d, 0x01, 0x2a, 0x40, 0x01, (byte)0xf0, 0x00 }, 0, frame, 0, 10);
        assertTrue(Vp8Padep.isKeyFrame(frame));
        assertEquals(320, Vp8Padep.getWidth(frame));
        assertEquals(240, Vp8Padep.getHeight(frame));

        // The 3000-byte frame must come out as three packets that share one timestamp, with only
        // the last one marked.
        RTPPacket[] packets = new Vp8Padep().packetize(frame, 90000);
        assertEquals(3, packets.length);
        Vp8Padep receiver = new Vp8Padep();
        Vp8Padep lossyReceiver = new Vp8Padep();
        for (int i = 0; i < packets.length; i++)
        {
            assertEquals(packets[0].getTimestamp(), packets[i].getTimestamp());
            assertEquals(i == packets.length - 1, packets[i].getMarker());
            assertTrue(packets[i].getPayload().length <= 1200);
            // The sequence numbers wrap inside the frame.
            RTPPacket received = send(packets[i], (65535 + i) % 65536);
            // With i = 0, 1 and 2 the numbers are 65535, 0 and 1, so reassembly has to order the
            // packets across the wrap.
            byte[] output = receiver.depacketize(received);
            if (i < packets.length - 1)
            {
                assertNull(output);
            }
            else
            {
                assertArrayEquals(frame, output);
            }
            // The lossy receiver never sees packet 1, so it gives null even on the marked last
            // packet and never yields the frame with the gap.
            if (i != 1)
            {
                assertNull(lossyReceiver.depacketize(received));
            }
        }
    }

    /** An Annex B frame of NAL units with the given headers and sizes, free of start codes. */
    private static byte[] annexB(int[] headers, int[] sizes)
    {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (int n = 0; n < headers.length; n++)
        {
            frame.write(new byte[] { 0, 0, 0, 1, (byte)headers[n] }, 0, 5);
            // Filler values run from 1 to 200 and are never zero, so no start code can form inside
            // a unit; each unit spans a 4-byte start code plus sizes[n] bytes, header included.
            for (int i = 1; i < sizes[n]; i++)
            {
                frame.write(i % 200 + 1);
            }
        }
        return frame.toByteArray();
    }

    @Test
    public void h264FrameRoundTripsAsTheSameNalUnits()
    {
        byte[] frame = annexB(new int[] { 0x67, 0x68, 0x65 }, new int[] { 12, 5, 3000 });
        assertTrue(H264Padep.isKeyFrame(frame));
        assertFalse(H264Padep.isKeyFrame(annexB(new int[] { 0x41 }, new int[] { 100 })));
        assertFalse(H264Padep.isIdr(frame));
        // The units start at 0, 16 and 25 (16 + 4 + 5), so offset 25 points at the 0x65 unit,
        // while the frame itself opens with the 0x67 unit.
        assertTrue(H264Padep.isIdr(frame, 25));
        // 4 start-code bytes plus 12 make 16, so the length counts the start code and stops where
        // the next one begins; the next call shows the same for a 3-byte start code, giving 5.
        assertEquals(16, H264Padep.getNaluLength(frame, 0));
        assertEquals(5, H264Padep.getNaluLength(new byte[] { 0, 0, 1, 0x65, (byte)0xaa, 0, 0, 1, 0x65, 0x0a }, 0));

        // SPS and PPS as single NAL unit packets, the IDR slice as three FU-A fragments.
        RTPPacket[] packets = new H264Padep().packetize(frame, 90000);
        assertEquals(5, packets.length);
        H264Padep receiver = new H264Padep();
        for (int i = 0; i < packets.length; i++)
        {
            assertEquals(i == packets.length - 1, packets[i].getMarker());
            byte[] output = receiver.depacketize(send(packets[i], 7 + i));
            // The rebuilt frame must match byte for byte, so the receiver puts back the 4-byte
            // start codes between the units.
            assertTrue(i < packets.length - 1 ? output == null : java.util.Arrays.equals(frame, output));
        }

        // Mode 0 allows single NAL units only.
        H264Padep singleNalu = new H264Padep();
        singleNalu.setPacketizationMode(0);
        // This frame's 3000-byte unit needed three FU-A fragments above, and in mode 0 packetize
        // gives null for it.
        assertNull(singleNalu.packetize(frame, 90000));
    }

    @Test
    public void audioTimestampsStepByPacketAndResetFromTheWallClockAfterAPause() throws Exception
    {
        // The subclass stamps each packet with getNextTimestamp(8000, 20), which is 160 units a
        // packet, so only the timestamp logic of AudioPadep is under test.
        AudioPadep padep = new AudioPadep() {
            public RTPPacket[] packetize(byte[] bytes, int index, int count)
            {
                RTPPacket packet = new RTPPacket(java.util.Arrays.copyOfRange(bytes, index, index + count));
                packet.setTimestamp(getNextTimestamp(8000, 20));
                return new RTPPacket[] { packet };
            }

            public byte[] depacketize(RTPPacket packet)
            {
                return packet.getPayload();
            }
        };
        // A 50 ms interval means the 250 ms sleep below goes well past it.
        padep.setTimestampResetInterval(50);
        long first = padep.packetize(new byte[320], 0, 320)[0].getTimestamp();
        assertEquals(first + 160, padep.packetize(new byte[320], 0, 320)[0].getTimestamp());

        Thread.sleep(250);
        long afterPause = padep.packetize(new byte[320], 0, 320)[0].getTimestamp();
        // 8 units a ms of wall clock, aligned down to a whole packet.
        assertTrue(afterPause > first + 8 * 250 - 160);
        // 250 ms comes to 2000 units, and the bound leaves 160 of slack for aligning down to a
        // multiple of 160.
        assertEquals(0, afterPause % 160);
    }
}
