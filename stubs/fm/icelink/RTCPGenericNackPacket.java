// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

import java.util.ArrayList;

/**
 * A generic NACK (RFC 4585, 6.2.1): transport-layer feedback (packet type 205, feedback message
 * type 1) listing lost packets, one packet id and bitmask per item.
 */
public class RTCPGenericNackPacket extends RTCPFeedbackPacket
{
	static final int PacketType = 205;
	static final int FeedbackMessageType = 1;

	private ArrayList<RTCPFbGenericNack> _genericNACKs = new ArrayList<RTCPFbGenericNack>();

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
		byte[] data = createFeedbackPacket(FeedbackMessageType, PacketType, _genericNACKs.size() * 4);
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
		packet.readSources(data, offset);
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
