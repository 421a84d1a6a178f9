package fm.icelink.webrtc;

/**
 * A VP8 RTP payload: the payload descriptor (RFC 7741, 4.2) and a part of a frame.
 */
class Vp8Packet
{
    // Longest payload written, descriptor included.
    private static final int _maxLength = 1200;

    private boolean _start;
    private int _partitionId;
    private byte[] _data;

    Vp8Packet(boolean start, int partitionId, byte[] data)
    {
        _start = start;
        _partitionId = partitionId;
        _data = data;
    }

    /**
     * Gets whether the packet starts a VP8 partition (the S bit).
     */
    public boolean getStart()
    {
        return _start;
    }

    /**
     * Gets the partition index (PID); a frame starts with the S bit on partition 0.
     */
    public int getPartitionId()
    {
        return _partitionId;
    }

    /**
     * Gets the part of the frame carried, without the descriptor.
     */
    public byte[] getData()
    {
        return _data;
    }

    /**
     * Gets the payload: a one-byte descriptor (X, N clear; S; PID) followed by the data.
     */
    public byte[] getBytes()
    {
        byte[] bytes = new byte[_data.length + 1];
        // 0x10 is the S bit and the low three bits the PID; X stays clear, so no optional fields
        // follow.
        bytes[0] = (byte)((_start ? 0x10 : 0) | (_partitionId & 0x07));
        System.arraycopy(_data, 0, bytes, 1, _data.length);
        return bytes;
    }

    /**
     * Splits an encoded frame into packets of at most 1200 bytes each, as even as possible. Only
     * the first has the S bit; all carry partition 0.
     */
    public static Vp8Packet[] packetize(byte[] frame) throws Exception
    {
        // An empty frame would give zero packets, so it is refused.
        if (frame == null || frame.length == 0)
        {
            throw new Exception("Cannot packetize an empty VP8 frame.");
        }
        // Ceiling of the length over 1199, the data room left by the one-byte descriptor; e.g.
        // 2500 bytes give 3 packets.
        int count = (frame.length + _maxLength - 2) / (_maxLength - 1);
        Vp8Packet[] packets = new Vp8Packet[count];
        int offset = 0;
        for (int i = 0; i < count; i++)
        {
            // The remaining bytes are shared out over the remaining packets.
            int length = (frame.length - offset + (count - i) - 1) / (count - i);
            // E.g. 2500 bytes over 3 packets give 834, 833 and 833.
            byte[] data = new byte[length];
            System.arraycopy(frame, offset, data, 0, length);
            packets[i] = new Vp8Packet(i == 0, 0, data);
            offset += length;
        }
        return packets;
    }

    /**
     * Reads a payload, skipping the optional descriptor fields (picture ID, TL0PICIDX,
     * TID/KEYIDX). Returns null when the payload ends inside the descriptor.
     */
    public static Vp8Packet parseBytes(byte[] bytes)
    {
        if (bytes == null || bytes.length < 1)
        {
            return null;
        }
        int length = 1;
        // X bit: an extension byte follows whose I, L, T and K bits say which optional fields come
        // next.
        if ((bytes[0] & 0x80) != 0)
        {
            if (bytes.length < 2)
            {
                return null;
            }
            int x = bytes[1];
            length = 2;
            if ((x & 0x80) != 0)
            {
                // Picture ID: 15 bits when its M bit is set, else 7.
                length += (bytes.length > length && (bytes[length] & 0x80) != 0) ? 2 : 1;
            }
            // L bit: one TL0PICIDX byte.
            if ((x & 0x40) != 0)
            {
                length++;
            }
            // T or K bit: TID and KEYIDX share one byte.
            if ((x & 0x30) != 0)
            {
                length++;
            }
        }
        // Catches a descriptor cut short, including a picture ID whose bytes are missing.
        if (bytes.length < length)
        {
            return null;
        }
        // A descriptor with nothing after it gives empty data, not null.
        byte[] data = new byte[bytes.length - length];
        System.arraycopy(bytes, length, data, 0, data.length);
        return new Vp8Packet((bytes[0] & 0x10) != 0, bytes[0] & 0x07, data);
    }
}
