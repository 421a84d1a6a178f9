// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

import java.util.ArrayList;

/**
 * An RTCP packet (RFC 3550, RFC 4585). Each kind writes and parses its own wire form; several
 * packets sent together make a compound packet.
 */
public abstract class RTCPPacket
{
	/**
	 * Writes the packet, common header included.
	 */
	public abstract byte[] getBytes();

	/**
	 * Parses the first length bytes of data as a compound packet. Kinds other than sender and
	 * receiver reports, generic NACKs and PLIs are skipped; parsing stops at bytes that are not
	 * a version-2 RTCP packet.
	 */
	public static RTCPPacket[] parseBytes(byte[] data, int length)
	{
		ArrayList<RTCPPacket> packets = new ArrayList<RTCPPacket>();
		int offset = 0;
		while (offset + 4 <= length && ((data[offset] & 0xFF) >> 6) == 2)
		{
			int count = data[offset] & 0x1F;
			int packetType = data[offset + 1] & 0xFF;
			int packetLength = (readUInt16(data, offset + 2) + 1) * 4;
			if (offset + packetLength > length)
			{
				break;
			}
			// The body runs from after the common header to the end of the packet, less any
			// padding (counted by the last byte).
			int end = offset + packetLength;
			if ((data[offset] & 0x20) != 0)
			{
				end -= data[end - 1] & 0xFF;
			}
			RTCPPacket packet = null;
			if (packetType == RTCPReportPacket.SenderReportType || packetType == RTCPReportPacket.ReceiverReportType)
			{
				packet = RTCPReportPacket.parseBody(packetType == RTCPReportPacket.SenderReportType, count, data, offset + 4, end);
			}
			else if (packetType == RTCPGenericNackPacket.PacketType && count == RTCPGenericNackPacket.FeedbackMessageType)
			{
				packet = RTCPGenericNackPacket.parseBody(data, offset + 4, end);
			}
			else if (packetType == RTCPPliPacket.PacketType && count == RTCPPliPacket.FeedbackMessageType)
			{
				packet = RTCPPliPacket.parseBody(data, offset + 4, end);
			}
			if (packet != null)
			{
				packets.add(packet);
			}
			offset += packetLength;
		}
		return packets.toArray(new RTCPPacket[packets.size()]);
	}

	/**
	 * Creates a packet buffer of bodyLength + 4 bytes (a multiple of 4) with the common header
	 * written: version 2, the count or feedback message type, the packet type and the length.
	 */
	static byte[] createPacket(int count, int packetType, int bodyLength)
	{
		byte[] data = new byte[4 + bodyLength];
		data[0] = (byte)(0x80 | (count & 0x1F));
		data[1] = (byte)packetType;
		writeUInt16(data, 2, data.length / 4 - 1);
		return data;
	}

	static int readUInt16(byte[] data, int offset)
	{
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	static void writeUInt16(byte[] data, int offset, int value)
	{
		data[offset] = (byte)(value >> 8);
		data[offset + 1] = (byte)value;
	}

	static long readUInt32(byte[] data, int offset)
	{
		return ((long)readUInt16(data, offset) << 16) | readUInt16(data, offset + 2);
	}

	static void writeUInt32(byte[] data, int offset, long value)
	{
		writeUInt16(data, offset, (int)(value >> 16));
		writeUInt16(data, offset + 2, (int)value);
	}
}
