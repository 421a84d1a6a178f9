package fm.icelink.webrtc;

import java.util.ArrayList;

/**
 * An H.264 RTP payload (RFC 6184): a single NAL unit packet or an FU-A fragment.
 */
class H264Packet
{
    // Longest payload written.
    private static final int _maxLength = 1200;

    private byte[] _bytes;

    H264Packet(byte[] bytes)
    {
        _bytes = bytes;
    }

    /**
     * Gets the payload.
     */
    public byte[] getBytes()
    {
        return _bytes;
    }

    /**
     * Packetizes an Annex B frame (NAL units behind start codes). A NAL unit of at most 1200 bytes
     * goes as a single NAL unit packet. A larger one is split into FU-A fragments in packetization
     * mode 1 and refused in mode 0, which allows single NAL units only.
     */
    public static H264Packet[] packetize(byte[] data, int packetizationMode) throws Exception
    {
        ArrayList<H264Packet> packets = new ArrayList<H264Packet>();
        int offset = 0;
        do
        {
            // Negative when no start code is found at offset.
            int naluLength = H264Padep.getNaluLength(data, offset);
            if (naluLength < 0)
            {
                throw new Exception("H.264 data does not hold a NAL unit behind a start code.");
            }
            int start = offset + H264Padep.getStartCodeLength(data, offset);
            // naluLength counts from offset, start code included; a 4-byte start code and
            // naluLength 1000 give 996.
            int length = offset + naluLength - start;
            if (length <= _maxLength)
            {
                packets.add(new H264Packet(copy(data, start, length, 0)));
            }
            else if (packetizationMode == 0)
            {
                throw new Exception("H.264 NAL unit too large for packetization mode 0.");
            }
            else
            {
                // FU indicator: the NAL header's F and NRI bits with type FU-A. FU header: S, E
                // and the NAL type. The NAL header itself is not sent.
                byte header = data[start];
                // Starts after the NAL header byte, 1198 bytes at a time so that the two FU bytes
                // fit in 1200; a 3000-byte NAL unit gives 1198, 1198 and 603.
                for (int position = start + 1; position < start + length; position += _maxLength - 2)
                {
                    int fragmentLength = Math.min(_maxLength - 2, start + length - position);
                    byte[] bytes = copy(data, position, fragmentLength, 2);
                    bytes[0] = (byte)((header & 0xe0) | H264Nalu.getFuAType());
                    // S only on the first fragment, E only on the one that reaches the end of the
                    // NAL unit.
                    bytes[1] = (byte)((position == start + 1 ? 0x80 : 0) | (position + fragmentLength == start + length ? 0x40 : 0) | (header & H264Nalu.getTypeMask()));
                    packets.add(new H264Packet(bytes));
                }
            }
            // naluLength includes the start code, so this lands on the next one.
            offset += naluLength;
        }
        while (offset < data.length);
        return packets.toArray(new H264Packet[0]);
    }

    private static byte[] copy(byte[] data, int offset, int length, int headerLength)
    {
        // The first headerLength bytes are left zero for the caller to fill.
        byte[] bytes = new byte[headerLength + length];
        System.arraycopy(data, offset, bytes, headerLength, length);
        return bytes;
    }
}
