package fm.icelink.webrtc;

/**
 * A string sent or received over a data channel.
 */
public class DataChannelBuffer
{
	private String _data;
	/**
	 * A long holds the SSRC so all 32 unsigned bits fit without turning negative.
	 */
	private long _synchronizationSource;
	
	/**
	 * Creates a data channel buffer.
	 * @param data The string data.
	 * @param synchronizationSource The SSRC of the data channel.
	 */
	public DataChannelBuffer(String data, long synchronizationSource)
	{
		_data = data;
		_synchronizationSource = synchronizationSource;
	}
	
	/**
	 * Gets the string data.
	 */
	public String getData()
	{
		return _data;
	}
	
	/**
	 * Gets the SSRC of the data channel.
	 */
	public long getSynchronizationSource()
	{
		return _synchronizationSource;
	}
}
