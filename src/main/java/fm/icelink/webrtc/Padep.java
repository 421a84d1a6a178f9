package fm.icelink.webrtc;

import fm.icelink.RTPPacket;

/**
 * Provides base class for all depacketizing and packetizing logic.
 */
public abstract class Padep
{
    /**
     * Depacketizes an incoming RTP packet.
     *
     * @param packet The packet to depacketize.
     * @return The encoded frame the packet completes, or null until one is complete.
     */
    public abstract byte[] depacketize(RTPPacket packet);
}
