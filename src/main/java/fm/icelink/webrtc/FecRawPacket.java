package fm.icelink.webrtc;

/**
 * Packet bytes for the FEC classes: a whole RTP packet, or the body of an FEC packet.
 */
class FecRawPacket
{
	private byte[] _data;
	private int _length;

	public FecRawPacket(byte[] data, int length)
	{
		_data = data;
		// Only the first length bytes of data count.
		_length = length;
	}

	/**
	 * Gets the bytes.
	 */
	public byte[] getData()
	{
		return _data;
	}

	/**
	 * Gets the number of bytes used.
	 */
	public int getLength()
	{
		return _length;
	}
}
