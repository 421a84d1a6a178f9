// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

/**
 * A picture loss indication (RFC 4585, 6.3.1): payload-specific feedback (packet type 206,
 * feedback message type 1) asking the media sender for a key frame.
 */
public class RTCPPliPacket extends RTCPPacket
{
	static final int PacketType = 206;
	static final int FeedbackMessageType = 1;

	private long _senderSSRC;
	private long _mediaSSRC;

	/**
	 * Gets the source that sends the feedback.
	 */
	public long getSenderSSRC()
	{
		return _senderSSRC;
	}
	/**
	 * Sets the source that sends the feedback.
	 */
	public void setSenderSSRC(long value)
	{
		_senderSSRC = value;
	}

	/**
	 * Gets the media source the feedback is about.
	 */
	public long getMediaSSRC()
	{
		return _mediaSSRC;
	}
	/**
	 * Sets the media source the feedback is about.
	 */
	public void setMediaSSRC(long value)
	{
		_mediaSSRC = value;
	}

	/**
	 * Writes the packet.
	 */
	@Override
	public byte[] getBytes()
	{
		byte[] data = createPacket(FeedbackMessageType, PacketType, 8);
		writeUInt32(data, 4, _senderSSRC);
		writeUInt32(data, 8, _mediaSSRC);
		return data;
	}

	static RTCPPliPacket parseBody(byte[] data, int offset, int end)
	{
		if (offset + 8 > end)
		{
			return null;
		}
		RTCPPliPacket packet = new RTCPPliPacket();
		packet.setSenderSSRC(readUInt32(data, offset));
		packet.setMediaSSRC(readUInt32(data, offset + 4));
		return packet;
	}
}
