package fm.icelink.webrtc;

/**
 * Arguments for data received on a data channel.
 */
public class DataChannelReceiveArgs
{
	private String _data;
	/**
	 * Gets the string received, or null if bytes were received.
	 */
	public String getData()
	{
		return _data;
	}
	/**
	 * Sets the string received.
	 */
	public void setData(String value)
	{
		_data = value;
	}

	/**
	 * Each receive sets only one of the string and the bytes; the other stays null.
	 */
	private byte[] _dataBytes;
	/**
	 * Gets the bytes received, or null if a string was received.
	 */
	public byte[] getDataBytes()
	{
		return _dataBytes;
	}
	/**
	 * Sets the bytes received.
	 */
	public void setDataBytes(byte[] value)
	{
		_dataBytes = value;
	}
}
