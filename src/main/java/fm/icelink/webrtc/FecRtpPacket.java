package fm.icelink.webrtc;

/**
 * An RTP packet for the FEC classes, with the length of its header.
 */
class FecRtpPacket extends FecRawPacket
{
	/**
	 * Where the payload starts in data; FrameGenerator subtracts it from the length to get the
	 * payload size.
	 */
	private int _rtpHeaderLength;

	public FecRtpPacket(byte[] data, int length, int rtpHeaderLength)
	{
		super(data, length);
		_rtpHeaderLength = rtpHeaderLength;
	}

	/**
	 * Gets the length of the RTP header.
	 */
	public int getRtpHeaderLength()
	{
		return _rtpHeaderLength;
	}
}
