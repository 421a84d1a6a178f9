// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

/**
 * One generic NACK item (RFC 4585, 6.2.1): a lost packet id (PID) and a bitmask of following
 * lost packets (BLP), bit i-1 standing for packet id + i.
 */
public class RTCPFbGenericNack
{
	private int _packetId;
	private int _bitmask;

	/**
	 * Gets the id (sequence number) of a lost packet.
	 */
	public int getPacketId()
	{
		return _packetId;
	}
	/**
	 * Sets the id (sequence number) of a lost packet.
	 */
	public void setPacketId(int value)
	{
		_packetId = value;
	}

	/**
	 * Gets whether packet id + index (index 1 to 16) is reported lost.
	 */
	public boolean getLostPacketIdPlus(int index)
	{
		return (_bitmask & (1 << (index - 1))) != 0;
	}
	/**
	 * Sets whether packet id + index (index 1 to 16) is reported lost.
	 */
	public void setLostPacketIdPlus(int index, boolean lost)
	{
		if (lost)
		{
			_bitmask |= 1 << (index - 1);
		}
		else
		{
			_bitmask &= ~(1 << (index - 1));
		}
	}

	int getBitmask()
	{
		return _bitmask;
	}

	void setBitmask(int value)
	{
		_bitmask = value & 0xFFFF;
	}
}
