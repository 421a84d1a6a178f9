// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

/**
 * An RTP packet (RFC 3550): the fixed header and a payload. No CSRCs or header extension are
 * written; those read are skipped.
 */
public class RTPPacket
{
	private boolean _marker;
	private byte _payloadType;
	private int _sequenceNumber = -1;
	private long _timestamp;
	private long _ssrc;
	private byte[] _payload;

	/**
	 * Creates a packet with an empty payload.
	 */
	public RTPPacket()
	{
		this(new byte[0]);
	}

	/**
	 * Creates a packet that wraps a payload.
	 */
	public RTPPacket(byte[] payload)
	{
		_payload = payload;
	}

	/**
	 * Gets the length of the fixed header, 12 bytes.
	 */
	public static int getHeaderLength()
	{
		return 12;
	}

	/**
	 * Gets the signed difference sequenceNumber - lastSequenceNumber, taking the 16-bit wrap
	 * into account (65535 to 0 is +1).
	 */
	public static int getSequenceNumberDelta(int sequenceNumber, int lastSequenceNumber)
	{
		int delta = (sequenceNumber - lastSequenceNumber) & 0xFFFF;
		return delta >= 0x8000 ? delta - 0x10000 : delta;
	}

	/**
	 * Gets the marker bit (the last packet of a frame).
	 */
	public boolean getMarker()
	{
		return _marker;
	}
	/**
	 * Sets the marker bit.
	 */
	public void setMarker(boolean value)
	{
		_marker = value;
	}

	/**
	 * Gets the payload type (7 bits).
	 */
	public byte getPayloadType()
	{
		return _payloadType;
	}
	/**
	 * Sets the payload type (7 bits).
	 */
	public void setPayloadType(byte value)
	{
		_payloadType = value;
	}

	/**
	 * Gets the sequence number, or -1 while it has not been set.
	 */
	public int getSequenceNumber()
	{
		return _sequenceNumber;
	}
	/**
	 * Sets the sequence number (16 bits).
	 */
	public void setSequenceNumber(int value)
	{
		_sequenceNumber = value;
	}

	/**
	 * Gets the timestamp (32 bits).
	 */
	public long getTimestamp()
	{
		return _timestamp;
	}
	/**
	 * Sets the timestamp (32 bits).
	 */
	public void setTimestamp(long value)
	{
		_timestamp = value;
	}

	/**
	 * Gets the synchronization source.
	 */
	public long getSSRC()
	{
		return _ssrc;
	}
	/**
	 * Sets the synchronization source.
	 */
	public void setSSRC(long value)
	{
		_ssrc = value;
	}

	/**
	 * Gets the payload.
	 */
	public byte[] getPayload()
	{
		return _payload;
	}
	/**
	 * Writes the header and the payload.
	 */
	public byte[] getBytes()
	{
		byte[] data = new byte[getHeaderLength() + _payload.length];
		data[0] = (byte)0x80; // version 2, no padding, no extension, no CSRCs
		data[1] = (byte)((_marker ? 0x80 : 0) | (_payloadType & 0x7F));
		data[2] = (byte)(_sequenceNumber >> 8);
		data[3] = (byte)_sequenceNumber;
		RTCPPacket.writeUInt32(data, 4, _timestamp);
		RTCPPacket.writeUInt32(data, 8, _ssrc);
		System.arraycopy(_payload, 0, data, getHeaderLength(), _payload.length);
		return data;
	}

	/**
	 * Reads a packet from the first length bytes of data.
	 * @return The packet, or null when the bytes are not a version-2 RTP packet.
	 */
	public static RTPPacket parseBytes(byte[] data, int length)
	{
		if (length < getHeaderLength() || ((data[0] & 0xFF) >> 6) != 2)
		{
			return null;
		}
		int offset = getHeaderLength() + (data[0] & 0x0F) * 4;
		if ((data[0] & 0x10) != 0)
		{
			// Header extension: 16-bit profile, 16-bit length in 32-bit words.
			if (offset + 4 > length)
			{
				return null;
			}
			offset += 4 + RTCPPacket.readUInt16(data, offset + 2) * 4;
		}
		int end = length;
		if ((data[0] & 0x20) != 0)
		{
			end -= data[length - 1] & 0xFF;
		}
		if (offset > end)
		{
			return null;
		}
		byte[] payload = new byte[end - offset];
		System.arraycopy(data, offset, payload, 0, payload.length);
		RTPPacket packet = new RTPPacket(payload);
		packet.setMarker((data[1] & 0x80) != 0);
		packet.setPayloadType((byte)(data[1] & 0x7F));
		packet.setSequenceNumber(RTCPPacket.readUInt16(data, 2));
		packet.setTimestamp(RTCPPacket.readUInt32(data, 4));
		packet.setSSRC(RTCPPacket.readUInt32(data, 8));
		return packet;
	}
}
