/*
 * Rebuilds encoded VP8 frames from RTP packets: isFrameStart spots the packet that begins a frame,
 * and join strips each payload's descriptor and concatenates the remaining data in list order.
 */
package fm.icelink.webrtc;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import fm.icelink.RTPPacket;

/**
 * Reassembles VP8 RTP packets into encoded frames (RFC 7741). A frame starts with the S bit on
 * partition 0.
 */
class Vp8Accumulator extends RtpFrameAccumulator
{
    public Vp8Accumulator()
    {
    }

    protected boolean isFrameStart(byte[] payload)
    {
        Vp8Packet packet = Vp8Packet.parseBytes(payload);
        // Only the S bit on partition 0 starts a frame, so a later partition's start bit does not.
        return packet != null && packet.getStart() && packet.getPartitionId() == 0;
    }

    protected byte[] join(ArrayList<RTPPacket> packets)
    {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (RTPPacket packet : packets)
        {
            Vp8Packet vp8Packet = Vp8Packet.parseBytes(packet.getPayload());
            if (vp8Packet == null)
            {
                // One unreadable payload drops the whole frame rather than joining data with a
                // gap.
                return null;
            }
            frame.write(vp8Packet.getData(), 0, vp8Packet.getData().length);
        }
        return frame.toByteArray();
    }
}
