/*
 * Splits encoded H.264 frames into RTP packets and reassembles received RTP packets into frames.
 * Static helpers find Annex B start codes and read the NAL unit type that follows them.
 * depacketize feeds each packet to an accumulator that returns a buffer once a frame is complete.
 * A completed frame beginning with an IDR, SPS or PPS unit resets the sequence-numbering-violated
 * flag, and aged incomplete entries are purged and logged. packetize delegates splitting to
 * H264Packet using the packetization mode, which defaults to 1.
 */
package fm.icelink.webrtc;

import fm.BitAssistant;
import fm.IntegerExtensions;
import fm.Log;
import fm.StringExtensions;
import fm.icelink.RTPPacket;

public class H264Padep
    extends VideoPadep
{
    private H264Accumulator _packetAccumulator;
    public byte[] depacketize(RTPPacket packet)
    {
        // add returns null until a frame is complete, and that null is passed back to the caller;
        // purging of aged entries runs only when a frame completes.
        byte[] buffer = _packetAccumulator.add(packet);
        if (buffer != null)
        {
            if (H264Padep.isKeyFrame(buffer))
            {
                this.setSequenceNumberingViolated(false);
            }

            int clearedCount = _packetAccumulator.clearAged();
            if (clearedCount > 0)
            {
                Log.errorFormat("{0} H264 packet(s) could not be reassembled and were discarded.", new String[] { IntegerExtensions.toString(clearedCount) });
            }
        }

        return buffer;
    }

    /**
     * Returns the span from offset to the next start code, counting the leading start code. For
     * example, in the ten bytes 00 00 01 65 AA BB 00 00 01 41, the scan from index 3 finds a code
     * at index 6 and returns 6. Without a start code at offset it returns -1; with no later one it
     * returns the rest of the buffer.
     */
    public static int getNaluLength(byte[] data, int offset)
    {
        int startCodeLength = H264Padep.getStartCodeLength(data, offset);
        if (startCodeLength <= 0)
        {
            return -1;
        }

        for (int i = offset + startCodeLength; i < data.length; i++)
        {
            if (H264Padep.getStartCodeLength(data, i) > 0)
            {
                return i - offset;
            }
        }

        return data.length - offset;
    }

    private int _packetizationMode;
    public int getPacketizationMode()
    {
        return _packetizationMode;
    }
    private boolean _sequenceNumberingViolated;
    public boolean getSequenceNumberingViolated()
    {
        return _sequenceNumberingViolated;
    }

    /**
     * Returns 3 for 00 00 01 and 4 for 00 00 00 01 at offset, and -1 otherwise or for null. Each
     * form also requires one byte after the code, which lets isNaluType read the NAL header byte
     * without going out of bounds.
     */
    public static int getStartCodeLength(byte[] data, int offset)
    {
        if (data != null)
        {
            /*----------------- 3 BYTE start code -----------------*/

            // 24-bit start code is 0x000001.
            // 32-bit start code is 0x00000001.
            //
            // Check if we have enough data available for a 24-bit start code.
            if (data.length < (offset + 4))
            {
                return -1;
            }

            // The first two bytes should be 0.
            if ((data[offset] != 0) || (data[offset + 1] != 0))
            {
                return -1;
            }

            // The third byte should be 1.
            if (data[offset + 2] == 1)
            {
                return 3;
            }

            /*----------------- 4 BYTE start code -----------------*/

            // 32-bit start code is 0x00000001.
            // We've already ruled out 24-bit start code of 0x000001.
            //
            // Check if we have enough data available for a 32-bit start code.
            if (data.length < (offset + 5))
            {
                return -1;
            }

            // The third byte should be 0.
            if (data[offset + 2] != 0)
            {
                return -1;
            }

            // The fourth byte should be 1.
            if (data[offset + 3] == 1)
            {
                return 4;
            }
        }

        return -1;
    }

    public H264Padep()
    {
        _packetAccumulator = new H264Accumulator();

        this.setPacketizationMode(1);
    }

    public static boolean isIdr(byte[] data)
    {
        return H264Padep.isIdr(data, 0);
    }
    public static boolean isIdr(byte[] data, int offset)
    {
        return H264Padep.isNaluType((byte)5, data, offset);
    }

    /**
     * Inspects only the first NAL unit at offset 0, so a frame counts as key only if it starts
     * with an IDR, PPS or SPS unit.
     */
    public static boolean isKeyFrame(byte[] data)
    {
        return H264Padep.isIdr(data) || H264Padep.isPps(data) || H264Padep.isSps(data);
    }

    /**
     * Masks the byte right after the start code with H264Nalu.getTypeMask and compares the result
     * with type; returns false when offset has no start code.
     */
    public static boolean isNaluType(byte type, byte[] data, int offset)
    {
        int startCodeLength = H264Padep.getStartCodeLength(data, offset);
        if (startCodeLength <= 0)
        {
            return false;
        }

        byte value = data[offset + startCodeLength];
        int mask = H264Nalu.getTypeMask();
        return (value & mask) == type;
    }

    public static boolean isPps(byte[] data)
    {
        return H264Padep.isPps(data, 0);
    }
    public static boolean isPps(byte[] data, int offset)
    {
        return H264Padep.isNaluType((byte)8, data, offset);
    }

    public static boolean isSps(byte[] data)
    {
        return H264Padep.isSps(data, 0);
    }
    public static boolean isSps(byte[] data, int offset)
    {
        return H264Padep.isNaluType((byte)7, data, offset);
    }

    public RTPPacket[] packetize(byte[] data, int clockRate)
    {
        try
        {
            H264Packet[] h264Packets = H264Packet.packetize(data, getPacketizationMode());

            RTPPacket[] packets = new RTPPacket[h264Packets.length];

            // All packets of one frame share a single timestamp, and only the last carries the
            // marker bit to flag the end of the frame.
            long timestamp = super.getNextTimestamp(clockRate);

            for (int i = 0; i < h264Packets.length; i++)
            {
                H264Packet h264Packet = h264Packets[i];
                RTPPacket packet = new RTPPacket(h264Packet.getBytes());

                boolean setMarker = (i == (packets.length - 1));
                packet.setMarker(setMarker);

                packet.setTimestamp(timestamp);

                packets[i] = packet;
            }

            return packets;
        }
        catch (Exception ex)
        {
            // On any failure the error is logged with a hex dump of the start of the data and null
            // is returned, so callers must check for null.
            Log.error(StringExtensions.concat("Could not packetize H264 frame. First four bytes: ", BitAssistant.getHexString(data, 0, 8)), ex);
            return null;
        }
    }

    public void setPacketizationMode(int value)
    {
        _packetizationMode = value;
    }
    
    private void setSequenceNumberingViolated(boolean value)
    {
        _sequenceNumberingViolated = value;
    }
}
