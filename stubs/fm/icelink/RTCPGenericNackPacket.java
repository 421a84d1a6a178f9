// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

import java.util.ArrayList;

/**
 * A generic NACK (RFC 4585, 6.2.1): transport-layer feedback (packet type 205, feedback message
 * type 1) listing lost packets, one packet id and bitmask per item.
 */
public class RTCPGenericNackPacket extends RTCPPacket
{
	static final int PacketType = 205;
	static final int FeedbackMessageType = 1;

	private long _senderSSRC;
	private long _mediaSSRC;
	private ArrayList<RTCPFbGenericNack> _genericNACKs = new ArrayList<RTCPFbGenericNack>();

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
	 * Gets the media source whose packets were lost.
	 */
	public long getMediaSSRC()
	{
		return _mediaSSRC;
	}
	/**
	 * Sets the media source whose packets were lost.
	 */
	public void setMediaSSRC(long value)
	{
		_mediaSSRC = value;
	}

	/**
	 * Adds a NACK item.
	 */
	public void addGenericNACK(RTCPFbGenericNack nack)
	{
		_genericNACKs.add(nack);
	}

	/**
	 * Gets the NACK items.
	 */
	public RTCPFbGenericNack[] getGenericNACKs()
	{
		return _genericNACKs.toArray(new RTCPFbGenericNack[_genericNACKs.size()]);
	}

	/**
	 * Writes the packet.
	 */
	@Override
	public byte[] getBytes()
	{
		byte[] data = createPacket(FeedbackMessageType, PacketType, 8 + _genericNACKs.size() * 4);
		writeUInt32(data, 4, _senderSSRC);
		writeUInt32(data, 8, _mediaSSRC);
		int offset = 12;
		for (RTCPFbGenericNack nack : _genericNACKs)
		{
			writeUInt16(data, offset, nack.getPacketId());
			writeUInt16(data, offset + 2, nack.getBitmask());
			offset += 4;
		}
		return data;
	}

	static RTCPGenericNackPacket parseBody(byte[] data, int offset, int end)
	{
		if (offset + 8 > end)
		{
			return null;
		}
		RTCPGenericNackPacket packet = new RTCPGenericNackPacket();
		packet.setSenderSSRC(readUInt32(data, offset));
		packet.setMediaSSRC(readUInt32(data, offset + 4));
		for (int i = offset + 8; i + 4 <= end; i += 4)
		{
			RTCPFbGenericNack nack = new RTCPFbGenericNack();
			nack.setPacketId(readUInt16(data, i));
			nack.setBitmask(readUInt16(data, i + 2));
			packet.addGenericNACK(nack);
		}
		return packet;
	}
}
