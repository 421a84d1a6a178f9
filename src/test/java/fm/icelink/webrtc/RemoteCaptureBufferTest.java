/*
 * Checks two buffers. The jitter buffer releases packets in sequence order and refuses ones
 * already released. The NACK buffer reports missing sequence numbers as generic NACK feedback, at
 * most once per retransmission timeout, and keeps packets ordered across the 16-bit wrap.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import org.junit.Test;

import fm.Holder;
import fm.icelink.RTCPFbGenericNack;
import fm.icelink.RTCPGenericNackPacket;
import fm.icelink.RTPPacket;

public class RemoteCaptureBufferTest
{
    private static RTPPacket packet(int sequenceNumber, long timestamp)
    {
        RTPPacket packet = new RTPPacket(new byte[1]);
        packet.setSequenceNumber(sequenceNumber);
        packet.setTimestamp(timestamp);
        return packet;
    }

    @Test
    public void jitterBufferReleasesInSequenceOrderAndRefusesOlderPackets()
    {
        // 100 ms at 90 kHz; the packets are 50 ms apart.
        RemoteCaptureJitterBuffer buffer = new RemoteCaptureJitterBuffer("video", 90000, 100, 200);
        for (int sequenceNumber : new int[] { 3, 1, 5, 2, 4 })
        {
            // Timestamps run from 4500 to 22500, but the packets arrive in the order 3, 1, 5, 2,
            // 4.
            assertTrue(buffer.push(packet(sequenceNumber, sequenceNumber * 4500L)));
        }
        RTPPacket[] released = buffer.pull();
        // Only packets 1 and 2 are released, in order, and 3 to 5 stay held.
        assertEquals(2, released.length);
        assertEquals(1, released[0].getSequenceNumber());
        assertEquals(2, released[1].getSequenceNumber());

        assertFalse(buffer.push(packet(1, 4500)));
        assertEquals(110, buffer.getLength());
    }

    @Test
    public void jitterBufferRefusesADuplicateOfTheLastReleasedPacket()
    {
        RemoteCaptureJitterBuffer buffer = new RemoteCaptureJitterBuffer("video", 90000, 100, 200);
        buffer.push(packet(1, 0));
        buffer.push(packet(2, 18000));
        // The second packet is 18000 units (200 ms) later, and pull releases only packet 1.
        assertEquals(1, buffer.pull().length);
        assertFalse(buffer.push(packet(1, 0)));
    }

    @Test
    public void nackBufferNacksAMissingPacketOncePerRetransmissionTimeout() throws Exception
    {
        RemoteCaptureNackBuffer buffer = new RemoteCaptureNackBuffer("video", 64);
        buffer.setRetransmissionTimeout(100);
        for (int sequenceNumber = 100; sequenceNumber <= 110; sequenceNumber++)
        {
            // Leaving out 103 and 105 makes two gaps below the highest number, 110.
            if (sequenceNumber != 103 && sequenceNumber != 105)
            {
                assertTrue(buffer.write(packet(sequenceNumber, 9000)));
            }
        }
        Holder<RTCPGenericNackPacket> nack = new Holder<RTCPGenericNackPacket>(null);
        assertNull(buffer.read(103, 9000, nack));
        RTCPFbGenericNack fb = nack.getValue().getGenericNACKs()[0];
        assertEquals(103, fb.getPacketId());
        // Bit n stands for packetId plus n: 104 arrived, so its bit is clear, and 105 is missing,
        // so its bit is set.
        assertFalse(fb.getLostPacketIdPlus(1));
        assertTrue(fb.getLostPacketIdPlus(2));

        // A read within the 100 ms timeout leaves the holder null, so the same loss is not NACKed
        // twice; after 150 ms it is NACKed again.
        buffer.read(103, -1, nack);
        assertNull(nack.getValue());
        Thread.sleep(150);
        buffer.read(103, -1, nack);
        assertNotNull(nack.getValue());
        assertEquals(104, buffer.read(104, 9000, nack).getSequenceNumber());

        // A late 103 leaves 110 the highest, so 105 is still NACKed.
        assertTrue(buffer.write(packet(103, 9000)));
        assertEquals(103, buffer.read(103, 9000, nack).getSequenceNumber());
        assertNull(buffer.read(105, 9000, nack));
        assertEquals(105, nack.getValue().getGenericNACKs()[0].getPacketId());
    }

    @Test
    public void nackBufferKeepsAPacketFromBeforeTheWrapWhenTheStreamBeganLow() throws Exception
    {
        RemoteCaptureNackBuffer buffer = new RemoteCaptureNackBuffer("video", 64);
        Holder<RTCPGenericNackPacket> nack = new Holder<RTCPGenericNackPacket>(null);
        assertTrue(buffer.write(packet(5, 9000)));
        // Across the 16-bit wrap, 65530 is 11 before 5 (5 + 65536 − 65530), so it is held as an
        // earlier packet and both can be read back.
        assertTrue(buffer.write(packet(65530, 0)));
        assertEquals(65530, buffer.read(65530, 9000, nack).getSequenceNumber());
        assertEquals(5, buffer.read(5, 9000, nack).getSequenceNumber());
    }
}
