// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

/**
 * A picture loss indication (RFC 4585, 6.3.1): payload-specific feedback (packet type 206,
 * feedback message type 1) asking the media sender for a key frame.
 */
public class RTCPPliPacket extends RTCPFeedbackPacket
{
	static final int PacketType = 206;
	static final int FeedbackMessageType = 1;

	/**
	 * Writes the packet.
	 */
	@Override
	public byte[] getBytes()
	{
		return createFeedbackPacket(FeedbackMessageType, PacketType, 0);
	}

	static RTCPPliPacket parseBody(byte[] data, int offset, int end)
	{
		if (offset + 8 > end)
		{
			return null;
		}
		RTCPPliPacket packet = new RTCPPliPacket();
		packet.readSources(data, offset);
		return packet;
	}
}
