package fm.icelink.webrtc;

import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

/**
 * The ulpfec (forward error correction) format of a video stream. FEC packets travel inside RED
 * packets, and the FEC receiver of the remote video capture provider recovers lost media packets
 * from them, so this codec has no frames of its own and gives nothing for a packet.
 */
public class UlpFecCodec extends VideoCodec
{
	/**
	 * Creates a ulpfec codec.
	 */
	public UlpFecCodec()
	{
		// There is nothing to set up beyond the base codec.
		super();
	}

	/**
	 * Not a media codec: no frame is encoded.
	 */
	public byte[] encode(VideoBuffer frame)
	{
		// Null is the base contract's result for nothing encoded.
		return null;
	}

	/**
	 * Not a media codec: no frame is decoded.
	 */
	public VideoBuffer decode(byte[] encodedFrame)
	{
		return null;
	}

	/**
	 * Not a media codec: nothing is packetized.
	 */
	public RTPPacket[] packetize(byte[] encodedFrame)
	{
		// Null tells the sender there are no packets for this format.
		return null;
	}

	/**
	 * Not a media codec: a packet gives no frame.
	 */
	public byte[] depacketize(RTPPacket packet)
	{
		// Null means no frame is complete, so ulpfec packets never yield a frame here.
		return null;
	}

	/**
	 * There is no feedback to act on.
	 */
	public void processRTCP(RTCPPacket[] rtcpPackets)
	{
	}

	/**
	 * There is nothing to release.
	 */
	public void destroy()
	{
	}
}
