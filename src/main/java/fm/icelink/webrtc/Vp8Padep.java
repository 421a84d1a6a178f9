package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.IntegerExtensions;
import fm.Log;
import fm.icelink.RTPPacket;

/**
 * Represents a VP8 video depacketizer and packetizer.
 */
public class Vp8Padep extends VideoPadep
{

    /**
     * Depacketizes an incoming RTP packet to an encoded VP8 frame.
     *
     * @param packet The packet to depacketize.
     * @return An encoded VP8 video frame.
     */
    @Override
    public byte[] depacketize(RTPPacket packet) {
		// Add packet.
        byte[] retVal = _accumulator.add(packet);

        // Check if packet added.
        if (retVal != null) {
			// Check if key frame.
            if (isKeyFrame(retVal)) {
				// Clear sequence numbering violation.
                setSequenceNumberingViolated(false);
            }

            // Clear aged packets.
            int agedCount = _accumulator.clearAged();
            // Aged packets are cleared only after a frame completes, so discards are reported at
            // that point.
            if (agedCount > 0) {
                Log.debugFormat("{0} VP8 packet(s) could not be reassembled and were discarded.", new String[] { IntegerExtensions.toString(agedCount) });
            }
        }

        // Null until the accumulator completes a frame. A complete key frame needs no earlier
        // frames, which is why it clears the violation flag above.
        return retVal;
    }

    /**
     * Returns 0 unless the frame passes isKeyFrame. Width comes from bytes 6-7 and height from
     * bytes 8-9, each a 16-bit little-endian field (RFC 6386, 9.1) whose low 14 bits are the size
     * and whose top 2 bits are a display scaling hint that does not change it. Example: 0x40, 0x01
     * give 320.
     */
    private static int getDimension(byte[] encodedKeyFrame, boolean width) {
        // Check if key frame.
		if (isKeyFrame(encodedKeyFrame) && (ArrayExtensions.getLength(encodedKeyFrame) >= 10)) {
            int startIndex = width ? 6 : 8;
			return (encodedKeyFrame[startIndex] & 0xff) | ((encodedKeyFrame[startIndex + 1] & 0x3f) << 8);
		} else {
			return 0;
		}


    }

    /**
     * Gets a VP8 encoded frame's height.
     *
     * @param encodedKeyFrame The encoded key frame to interrogate.
     * @return The key frame height or 0 if this is not a key frame.
     */
    public static int getHeight(byte[] encodedKeyFrame) {
        return Vp8Padep.getDimension(encodedKeyFrame, false);
    }

    private boolean _sequenceNumberingViolated;

    /**
     * Gets whether or not a sequence numbering violation has occurred.
     *
     * @return Whether or not a sequence numbering violation has occurred.
     */
    public boolean getSequenceNumberingViolated() {
        return _sequenceNumberingViolated;
    }

    /**
     * Gets a VP8 encoded frame's width.
     *
     * @param encodedKeyFrame The encoded key frame to interrogate.
     * @return The key frame width or 0 if this is not a key frame.
     */
    public static int getWidth(byte[] encodedKeyFrame) {
        return Vp8Padep.getDimension(encodedKeyFrame, true);
    }

    /**
     * Gets whether or not a VP8 encoded frame is a key frame.
     *
     * @param encodedFrame The encoded frame to interrogate.
     * @return Whether or not a VP8 encoded frame is a key frame.
     */
    public static boolean isKeyFrame(byte[] encodedFrame) {
        // Null or fewer than 10 bytes is not a key frame. Otherwise bit 0 of the first byte (the
        // VP8 key-frame flag) must be clear, and bytes 3-5 must hold the fixed start code.
        if (((encodedFrame == null) || (ArrayExtensions.getLength(encodedFrame) < 10))
            || ((encodedFrame[0] & 1) != 0)
            || (encodedFrame[3] != BitAssistant.castByte(0x9d))
            || (encodedFrame[4] != BitAssistant.castByte(1))
            || (encodedFrame[5] != BitAssistant.castByte(0x2a))) {
            return false;
        }
        return true;
    }

    /**
     * Packetizes an encoded VP8 frame to an array of RTP packets.
     *
     * @param frame     Frame to packetize.
     * @param clockRate The timestamp clock rate.
     * @return An array of RTP packets.
     */
    @Override
    public fm.icelink.RTPPacket[] packetize(byte[] frame, int clockRate) {
        // Any exception is logged and yields null rather than a partial array.
        try
        {
            // Packetize frame.
            Vp8Packet[] packets = Vp8Packet.packetize(frame);
            // getNextTimestamp runs once per frame, because it also counts frames for the average
            // rate and every packet of a frame shares its timestamp.
            fm.icelink.RTPPacket[] retVal = new fm.icelink.RTPPacket[ArrayExtensions.getLength(packets)];

            // Cache next timestamp.
            long nextTimestamp = super.getNextTimestamp(clockRate);

            // Loop over packets, converting to RTP packets.
            for (int i = 0; i < ArrayExtensions.getLength(packets); i++) {
                Vp8Packet packet = packets[i];
                fm.icelink.RTPPacket rtpPacket = new fm.icelink.RTPPacket(packet.getBytes());
                // Only the last packet carries the marker bit, marking the end of the frame.
                rtpPacket.setMarker(i == (ArrayExtensions.getLength(packets) - 1));
                rtpPacket.setTimestamp(nextTimestamp);
                retVal[i] = rtpPacket;
            }

            return retVal;
        }
        catch (Exception ex) {
            Log.error("Could not packetize VP8 frame.", ex);
            return null;
        }
    }

    /* Begin private methods */

    private void setSequenceNumberingViolated(boolean value) {
        _sequenceNumberingViolated = value;
    }

    /* Begin private variables */

    private Vp8Accumulator _accumulator = new Vp8Accumulator();

    /* End private variables */

}// end class
