package fm.icelink.webrtc;

import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

/**
 * The RED (redundant coding) format of a video stream. RED packets are unwrapped by the FEC
 * receiver of the remote video capture provider, which hands the media packets inside them on
 * under their own payload types, so this codec has no frames of its own: a RED packet that
 * reaches it carries only FEC, and it gives nothing for it.
 */
public class RedCodec extends VideoCodec
{
	/**
	 * Creates a RED codec.
	 */
	public RedCodec()
	{
		// Holds no state, so there is nothing to set up or release.
		super();
	}

	/**
	 * Not a media codec: no frame is encoded.
	 */
	public byte[] encode(VideoBuffer frame)
	{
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
		return null;
	}

	/**
	 * Not a media codec: a packet gives no frame.
	 */
	public byte[] depacketize(RTPPacket packet)
	{
		// Null is also what a depacketizer returns while a frame is incomplete, so the packet is
		// consumed without output.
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
