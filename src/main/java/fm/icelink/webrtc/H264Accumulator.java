package fm.icelink.webrtc;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import fm.icelink.RTPPacket;

/**
 * Reassembles H.264 RTP packets (single NAL unit packets and FU-A fragments, RFC 6184) into
 * Annex B frames, each NAL unit behind a 4-byte start code. A frame starts with a single NAL unit
 * packet or the first fragment of a NAL unit.
 */
class H264Accumulator extends RtpFrameAccumulator
{
    private static final byte[] _startCode = new byte[] { 0, 0, 0, 1 };

    public H264Accumulator()
    {
    }

    protected boolean isFrameStart(byte[] payload)
    {
        int type = getType(payload);
        // Types 1 to 23 are single NAL unit packets; an FU-A starts a frame only with the S bit
        // (0x80) of its FU header.
        return (type >= 1 && type <= 23) || (type == H264Nalu.getFuAType() && payload.length > 1 && (payload[1] & 0x80) != 0);
    }

    protected byte[] join(ArrayList<RTPPacket> packets)
    {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean inFragment = false;
        for (RTPPacket packet : packets)
        {
            byte[] payload = packet.getPayload();
            int type = getType(payload);
            // A single NAL unit in the middle of a fragmented one drops the frame.
            if (type >= 1 && type <= 23 && !inFragment)
            {
                frame.write(_startCode, 0, 4);
                frame.write(payload, 0, payload.length);
            }
            else if (type == H264Nalu.getFuAType() && payload.length > 2 && inFragment == ((payload[1] & 0x80) == 0))
            {
                // An FU-A is taken only with the S bit set outside a fragment or clear inside one,
                // and with data past its two bytes.
                if (!inFragment)
                {
                    // The NAL header comes back from the FU indicator's F and NRI bits and the FU
                    // header's type.
                    frame.write(_startCode, 0, 4);
                    frame.write((payload[0] & 0xe0) | (payload[1] & H264Nalu.getTypeMask()));
                }
                frame.write(payload, 2, payload.length - 2);
                // The E bit (0x40) ends the fragmented NAL unit.
                inFragment = (payload[1] & 0x40) == 0;
            }
            else
            {
                // Any other type, or a fragment out of order, drops the whole frame.
                return null;
            }
        }
        // A frame that ends inside a fragment is incomplete.
        return inFragment ? null : frame.toByteArray();
    }

    private static int getType(byte[] payload)
    {
        // -1 for a null or empty payload matches no type, so it never starts or joins a frame.
        return payload == null || payload.length == 0 ? -1 : payload[0] & H264Nalu.getTypeMask();
    }
}
