// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

/**
 * A feedback message (RFC 4585, 6.1): after the common header, the source that sends the
 * feedback and the media source it is about, then the kind's feedback control information.
 */
public abstract class RTCPFeedbackPacket extends RTCPPacket
{
	private long _senderSSRC;
	private long _mediaSSRC;

	/**
	 * Sets the source that sends the feedback.
	 */
	public void setSenderSSRC(long value)
	{
		_senderSSRC = value;
	}

	/**
	 * Sets the media source the feedback is about.
	 */
	public void setMediaSSRC(long value)
	{
		_mediaSSRC = value;
	}

	/**
	 * Creates the packet with its common header and both sources; the feedback control
	 * information of fciLength bytes follows from byte 12.
	 */
	byte[] createFeedbackPacket(int feedbackMessageType, int packetType, int fciLength)
	{
		byte[] data = createPacket(feedbackMessageType, packetType, 8 + fciLength);
		writeUInt32(data, 4, _senderSSRC);
		writeUInt32(data, 8, _mediaSSRC);
		return data;
	}

	/**
	 * Reads both sources from a body that starts at offset.
	 */
	void readSources(byte[] data, int offset)
	{
		_senderSSRC = readUInt32(data, offset);
		_mediaSSRC = readUInt32(data, offset + 4);
	}
}
